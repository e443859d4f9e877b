/*
 * Builds one shared instance from a fixed string passed to the parent constructor;
 * getLogicInstance returns that instance on every call.
 */
package com.briviLio;

public class lxSigPro extends lxPro {

    private static final lxSigPro s_lxSigPro = new lxSigPro(
            "gO2bHA3EQ97ZY8LGoHkHE4A9ab4BWEygv0JYf/GWpUHqb1IFJA+ttt4bp1ilgGl0NaUascodeRs1oapvWxQU9PVnTHXdq0zT5cFUF+KNhRg=");
    /**
     *
     *   逻辑实例
     *
     */
    public static lxSigPro getLogicInstance() {
        return s_lxSigPro;
    }

    public lxSigPro(String s_IntLic)
    {
        super( s_IntLic );
    }
}
