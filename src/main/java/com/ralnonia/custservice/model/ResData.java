/*
 * Holds one server response: a code, a message, an optional pager map and a result that may be a
 * map, list, string or other object. The typed getters hand back the result only when it has the
 * asked-for type. For Parcelable, writeToParcel writes the fields in a fixed order with a type tag
 * before the result, and the Parcel constructor reads them back in that same order, using the tag
 * to pick the matching reader.
 */
package com.ralnonia.custservice.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnonia.custservice.utils.DataUtil;
import com.ralnonia.custservice.utils.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResData implements Parcelable {

    public String code;
    public String msg;
    public Map pager;
    public Object result;   //map、list、string

    public ResData() {
    }

    public ResData(String code, String msg, Object result){
        this.code = code;
        this.msg = msg;
        this.result = result;
        this.pager=null;
    }

    public ResData(String code, String msg, Object result,Map pager){
        this.code = code;
        this.msg = msg;
        this.result = result;
        this.pager=pager;
    }

    public ResData(Map map){
        // DataUtil.CODE_DATAERROR is handed to MapUtil as the third argument when reading "code"
        // from the map.
        this.code= MapUtil.getString(map,"code", DataUtil.CODE_DATAERROR);
        this.msg=MapUtil.getString(map,"msg");
        this.result=MapUtil.get(map,"result",null);
        this.pager= MapUtil.get(map,"pager",null);
    }

    public boolean isSuccess(){
        // Calling equals on the constant means a null code gives false instead of throwing.
        return DataUtil.CODE_SUCCESS.equals(code);
    }

    public Object getResult(){
        return result;
    }

    public Map getMapResult(){
        if(result instanceof Map){
            return (Map)result;
        }else{
            // A non-map result gives null here, while getListResult gives an empty list on a
            // mismatch, so callers must check for null.
            return null;
        }
    }

    public List getListResult(){
        if(result instanceof List){
            return (List)result;
        }else{
            return new ArrayList();
        }
    }

    public String getStringResult(){
        if(result instanceof String){
            return (String)result;
        }else{
            return null;
        }
    }

    //-------------------Parcelable-------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is code, msg, pager, tag, then result, and it must match the reads in
        // ResData(Parcel) exactly or every later field is misread.
        dest.writeString(this.code);
        dest.writeString(this.msg);
        dest.writeMap(this.pager);
        if(result instanceof Map){
            dest.writeString("Map");
            dest.writeMap((Map)result);
        }
        else if(result instanceof List){
            dest.writeString("List");
            dest.writeList((List)result);
        }
        else if(result instanceof String){
            dest.writeString("String");
            dest.writeString((String)result);
        }else if(result!=null){
            dest.writeString("Object");
            // Other objects are stored only as their toString text, so after a round trip the
            // result is a String, not the original type.
            dest.writeString(result.toString());
        }else{
            dest.writeString("Null");   //null的话要占位{"Null"}，空写入后，将读不到对象
        }
    }

    public ResData(Parcel in) {
        this.code = in.readString();
        this.msg = in.readString();
        // The pager always comes back as a HashMap, whatever Map type was written.
        this.pager=in.readHashMap(HashMap.class.getClassLoader());
        // The tag picks the reader, and an unknown tag leaves result at its default of null.
        String rt=in.readString();
        if("Map".equals(rt)){
            this.result=in.readHashMap(HashMap.class.getClassLoader());
        }
        else if("List".equals(rt)){
            this.result=in.readArrayList(ArrayList.class.getClassLoader());
        }
        else if("String".equals(rt)){
            this.result=in.readString();
        }
        else if("Object".equals(rt)){
            this.result=in.readString();
        }
        else if("Null".equals(rt)){
            this.result=null;
        }
    }

    public static final Parcelable.Creator<ResData> CREATOR = new Parcelable.Creator<ResData>() {
        @Override
        public ResData createFromParcel(Parcel source) {
            return new ResData(source);
        }

        @Override
        public ResData[] newArray(int size) {
            return new ResData[size];
        }
    };
}
