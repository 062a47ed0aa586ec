// Stand-in for ACProgress's ACProgressConstant, written for this app.
package cc.cloudist.acplibrary;

public class ACProgressConstant {
    /** The app also passes this value as the number 100. */
    public static final int DIRECT_CLOCKWISE = 100;
}
