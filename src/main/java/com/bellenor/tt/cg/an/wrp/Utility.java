package com.bellenor.tt.cg.an.wrp;

/**
 * Mutable holders through which native calls return additional values.
 */
public class Utility
{
    /**
     * Filled in by the native call it is passed to; read value once that call has returned.
     */
    public static class JniBoolean
    {
        public boolean value;
    }
    
    public static class JniInt
    {
        public int value;
    }
}
