/*
 * Converts a response body into the target type after unwrapping an encoded payload. The body is
 * read as JSON, and its data field is decoded with CodecUtil. The decoded text is put back as a
 * JSON array, object or plain string, and then the type adapter reads the whole document. The
 * isJson helpers choose among the three by test-parsing with Gson.
 */
package com.obvizo.obvizo.net.gson;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.obvizo.obvizo.util.CodecUtil;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Converter;

final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
  private final Gson gson;
  private final TypeAdapter<T> adapter;

  GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
    this.gson = gson;
    this.adapter = adapter;
  }

  @Override public T convert(ResponseBody value) throws IOException {
    // The body can be read only once, so the text is kept here and reused by every later step.
    String content=value.string();
    try{
      JSONObject object=new JSONObject(content);
      String dataStr=object.getString("data");
      dataStr= CodecUtil.decode(dataStr);
      // A null or empty decoded value leaves the original body text in place rather than replacing
      // data with an empty string.
      if(dataStr!=null&&dataStr.length()!=0){
        // The array test runs first; text that parses as neither an array nor an object is stored
        // as a JSON string value.
        if(isJsonArray(dataStr)){
          object.put("data",new JSONArray(dataStr));
        }else if(isJsonObj(dataStr)){
          object.put("data",new JSONObject(dataStr));
        }else{
          object.put("data",dataStr);
        }
        content=object.toString();
      }
    }catch (Exception e){
      // 解析或解码失败时使用原始内容
    }
    Log.e("ResponseJson",content);
    return adapter.fromJson(content);
  }


  public boolean isJsonArray(String json){
    return isJson(json,JsonArray.class);
  }

  public boolean isJsonObj(String json){
    return isJson(json,JsonObject.class);
  }

  /**
   * Gson throws when the text cannot be read as tClass, and any such exception is turned into
   * false.
   */
  public <T> boolean isJson(String json, Class<T> tClass){
    try {
      gson.fromJson(json,tClass);
      return true;
    } catch (Exception e) {
      return false;
    }

  }
}
