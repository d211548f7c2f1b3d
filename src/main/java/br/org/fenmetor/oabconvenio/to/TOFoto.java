/*
 * Keeps one TOFoto in a static slot, mirrored as JSON in the app's private SharedPreferences under
 * the key "photo". Gson maps "idtAdvo" and "base64String" onto the annotated fields. save fills
 * the slot, writes the preference and also hands the object to CacheHelper. remove clears the slot
 * and the preference but makes no CacheHelper call. get reads the preference only while the slot
 * is empty, so later calls return that same instance.
 */
package br.org.fenmetor.oabconvenio.to;

import android.content.Context;
import android.graphics.Bitmap;

import br.org.fenmetor.oabconvenio.CacheHelper;
import br.org.fenmetor.oabconvenio.Helper;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TOFoto implements Serializable {
    static final String KEY = "photo";
    static TOFoto _photo;
    static Gson _gson;
    static Gson getGson(){
        if (_gson == null){
            _gson = new Gson();
        }
        return _gson;
    }
    @SerializedName("idtAdvo")
    public Integer IdtAdvo;

    @SerializedName("base64String")
    public String Base64String;

    public void save(Context ctx){
        _photo = this;
        ctx.getSharedPreferences(Helper.getAppName(ctx),Context.MODE_PRIVATE).edit().putString(KEY, getGson().toJson(this)).apply();
        CacheHelper.saveToCache(ctx,KEY,this);
    }

    public void remove(Context ctx){
        _photo = null;
        ctx.getSharedPreferences(Helper.getAppName(ctx),Context.MODE_PRIVATE).edit().remove(KEY).apply();
    }

    public Bitmap getBitmap(){
        return Helper.getPhoto(Base64String);
    }

    public static TOFoto get(Context ctx){
        if (_photo == null){
            // With nothing stored, the default "{}" parses into an instance whose fields are all
            // null, so a missing photo still yields an object.
            _photo = getGson().fromJson(ctx.getSharedPreferences(Helper.getAppName(ctx),Context.MODE_PRIVATE).getString(KEY,"{}"),TOFoto.class);
        }
        return _photo;
    }
}
