/*
 * A device response that extends OsBaseResult, with every payload field inside the nested Data
 * object. ModelInfo.applyDeviceResult reads model_md5, model_ver and model_url from it.
 */
package com.welrarex.middleware.bean;

public class OsDeviceResult extends OsBaseResult {
    
    public Data data;
    
    /**
     * Every field here is a String except model_ver, including flag-like values such as
     * data_collection and model_optimizing. Callers must parse those themselves.
     */
    public static class Data {
        
        /**
         * 店铺状态
         */
        public String zt;
        
        /**
         * 店铺名称
         */
        public String store_name;
        
        /**
         * 联系人名称
         */
        public String store_contact;
        
        /**
         * 联系人电话
         */
        public String store_mobile;
        
        /**
         * 模型MD5
         */
        public String model_md5;
        
        /**
         * 模型URL
         */
        public String model_url;
        
        /**
         * 模型版本
         */
        public int model_ver;
        
        /**
         * 是否开启数据采集
         */
        public String data_collection;
        
        /**
         * 服务器的当前时间
         */
        public String server_date;
        
        /**
         * 设备token
         */
        public String token;
        
        /**
         * 是否模型优化
         */
        public String model_optimizing;
        
        public String url;
        
        public String code;

        public String sqm;
        
        public String yxq;
        
        public String sn;
        
        public String ver;
    }
}
