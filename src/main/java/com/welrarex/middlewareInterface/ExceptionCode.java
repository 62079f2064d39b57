/*
 * Integer status codes from 0 to 14, each value used once; the final class holds only static
 * constants, so callers compare plain ints against these fields.
 */
package com.welrarex.middlewareInterface;

public final class ExceptionCode {

    public final  static int Exception_Not=0;
    public final  static int Exception_Expire=1;
    public final  static int Exception_Token=2;
    public final  static int Exception_DeviceInfo=3;
    public final  static int Exception_Server=4;
    public final  static int Exception_Internal=5;
    public final  static int Exception_Not_Support=6;
    public final  static int Exception_InvalidCode=7;
    public final  static int Exception_Internal2=8;
    public final  static int Exception_Internal3=9;
    /**
     * Names switch from Exception_ to Error_ here, but numbering continues unbroken.
     */
    public final  static int Error_Download=10;
    public final  static int Error_Check=11;
    public final  static int Error_Time=12;
    public final  static int Error_Inconsistent=13;
    public final  static int Exception_Offline = 14;

}
