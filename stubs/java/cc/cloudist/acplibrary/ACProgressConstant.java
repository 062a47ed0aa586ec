// Stand-in for ACProgress's ACProgressConstant, written for this app.
package cc.cloudist.acplibrary;

public class ACProgressConstant {
    public static final int DIRECT_CLOCKWISE = 100;
}
