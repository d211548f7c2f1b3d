/*
 * Caches one UserInfoResult in a static slot, mirrored as JSON in the app's private
 * SharedPreferences under "userInfo". Gson maps name, birthdate, cpf and idtAdvo onto the
 * annotated fields. save updates the slot, the preference and CacheHelper. remove clears the slot
 * and the preference and sets the "logged" flag to false. get loads the preference lazily and
 * ensures a non-null Favorites list, and getLocation builds a Location from the last stored
 * coordinates.
 */
package br.org.fenmetor.oabconvenio.to;

import android.content.Context;
import android.location.Location;

import br.org.fenmetor.oabconvenio.CacheHelper;
import br.org.fenmetor.oabconvenio.Helper;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserInfoResult implements Serializable {
    static final String KEY = "userInfo";
    static UserInfoResult _userInfo;
    static Gson _gson;
    static Gson getGson(){
        if (_gson == null){
            _gson = new Gson();
        }
        return _gson;
    }
    @SerializedName("name")
    public String Nome;
    @SerializedName("birthdate")
    public String DataNascimento;
    @SerializedName("cpf")
    public String CPF;
    @SerializedName("idtAdvo")
    public Integer IdtAdvo;

    public Integer IdenUsur;
    public String Email;
    public String Telefone;
    public String City;
    public String DeviceToken;

    public String Uf;
    public List<Integer> Favorites;


    public void save(Context ctx){
        _userInfo = this;
        ctx.getSharedPreferences(Helper.getAppName(ctx),Context.MODE_PRIVATE).edit().putString(KEY, getGson().toJson(this)).apply();
        CacheHelper.saveToCache(ctx,KEY,this);
    }
    public void remove(Context ctx){
        _userInfo = null;
        ctx.getSharedPreferences(Helper.getAppName(ctx),Context.MODE_PRIVATE).edit().remove(KEY).apply();
        // Uses a second editor, so the key removal and the flag are applied as two separate
        // writes.
        ctx.getSharedPreferences(Helper.getAppName(ctx),Context.MODE_PRIVATE).edit().putBoolean("logged",false).apply();
    }
    public static UserInfoResult get(Context ctx){
        if (_userInfo == null){
            _userInfo = getGson().fromJson(ctx.getSharedPreferences(Helper.getAppName(ctx), Context.MODE_PRIVATE).getString(KEY, "{}"), UserInfoResult.class);
        }
        // Also repairs an instance passed to save with a null Favorites list, since the slot holds
        // that same object.
        if (_userInfo != null && _userInfo.Favorites == null){
            _userInfo.Favorites = new ArrayList<>();
        }

        return _userInfo;
    }

    public Double lastLatitude;
    public Double lastLongitude;

    public static Location getLocation(Context ctx){
        Location l = null;
        UserInfoResult ui = get(ctx);
        // Returns null unless both coordinates are set. With nothing saved, get parses "{}", so ui
        // is non-null and this check yields null.
        if (ui.lastLatitude != null && ui.lastLongitude != null) {
            // Uses an empty provider name, since only the coordinates are filled in.
            l = new Location("");
            l.setLatitude(ui.lastLatitude);
            l.setLongitude(ui.lastLongitude);
        }
        return l;
    }
}
