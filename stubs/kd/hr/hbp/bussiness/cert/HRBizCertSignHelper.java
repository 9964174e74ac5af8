// Stand-in for the platform's licence signing helper: no licence can be had here, so it always
// refuses and never computes a sign.
package kd.hr.hbp.bussiness.cert;

import kd.bos.exception.KDBizException;

public class HRBizCertSignHelper {

    public static String getSignData(String data, String salt) {
        throw new KDBizException("No licence can be had here: the licence signing service is not available, so no licence sign is computed.");
    }
}
