/*
 * Holds a token response whose fields Gson reads from "access_token", "expires_in", "token_type"
 * and "expire_date", and stores it per scope. saveToken writes the JSON to the app's private
 * SharedPreferences under "token_<scope>" and puts the object in a static in-memory map;
 * removeToken deletes both. getStoredToken checks the map first and otherwise parses the
 * preference, but it does not add the parsed result to the map.
 */
package br.org.fenmetor.oabconvenio.to;

import android.content.Context;

import br.org.fenmetor.oabconvenio.Helper;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class TokenResult implements Serializable {
    static HashMap<String,TokenResult> _tokens;
    static HashMap<String,TokenResult> getTokens(){
        if (_tokens == null){
            _tokens = new HashMap<>();
        }
        return _tokens;
    }

    static Gson _gson;
    static Gson getGson(){
        if (_gson == null){
            _gson = new Gson();
        }
        return _gson;
    }

    @SerializedName("access_token")
    public String AccessToken;
    @SerializedName("expires_in")
    public Integer ExpiresIn;
    @SerializedName("token_type")
    public String TokenType;

    @SerializedName("expire_date")
    public Date ExpireDate;

    /**
     * Throws NullPointerException when ExpireDate is null, as after parsing JSON with no
     * "expire_date". A token whose date equals the current instant is not yet expired.
     */
    public Boolean isExpired(){
        return ExpireDate.before(Calendar.getInstance().getTime());
    }

    public void saveToken(Context context, String scope){
        String key = String.format("token_%s",scope);
        context.getSharedPreferences(Helper.getAppName(context),Context.MODE_PRIVATE).edit().putString(key,getGson().toJson(this)).apply();
        getTokens().put(key,this);
    }
    public void removeToken(Context context, String scope){
        String key = String.format("token_%s",scope);
        context.getSharedPreferences(Helper.getAppName(context),Context.MODE_PRIVATE).edit().remove(key).apply();
        if (getTokens().containsKey(key)) {
            getTokens().remove(key);
        }
    }

    public static TokenResult getStoredToken(Context context, String scope){
        TokenResult tokenResult;
        String key = String.format("token_%s",scope);
        if (getTokens().containsKey(key)){
            tokenResult = getTokens().get(key);
        }else{
            // With no saved preference, json is null and Gson returns null for null input, so the
            // caller receives null.
            String json = context.getSharedPreferences(Helper.getAppName(context),Context.MODE_PRIVATE).getString(key,null);
            tokenResult = getGson().fromJson(json,TokenResult.class);
        }
        return tokenResult;
    }
}
