// Stand-in for the platform's developer (ISV) service: this installation's developer id is "isv".
package kd.bos.isv;

public class ISVService {

    private static final ISVInfo INFO = new ISVInfo("isv");

    public static ISVInfo getISVInfo() {
        return INFO;
    }
}
