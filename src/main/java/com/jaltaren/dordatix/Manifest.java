package com.jaltaren.dordatix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.jaltaren.dordatix.permission.C2D_MESSAGE";
    }
}
