/*
 * Checks person licence validation. An empty id list gives an empty result, while a non-empty list
 * reaches the licence check, which refuses and throws KDBizException with a fixed message.
 * getValidataMsg turns the outcome for one person into a message, which differs between an
 * existing person and an unknown id.
 */
package kd.hr.hpfs.business.service.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.hr.hpfs.business.ChangeMessages;

class HRCertValidateServiceHelperTest {

    @BeforeEach
    void setUp() {
        ChangeMessages.reset();
    }

    @Test
    void licenceCheckIsRefused() {
        assertTrue(HRCertValidateServiceHelper.checkPersonLicenses(Collections.emptyList()).isEmpty());
        // The licence stand-in refuses to sign, so no existing person can be found licensed.
        KDBizException refused = assertThrows(KDBizException.class,
                () -> HRCertValidateServiceHelper.checkPersonLicenses(Arrays.asList(2001L, 99L)));
        assertEquals("license check error.", refused.getMessage());
        // Person 2001 exists, so the refusal comes back as the check-error message; id 99 gets the
        // message that no licensed person was found.
        assertEquals("校验许可异常", HRCertValidateServiceHelper.getValidataMsg(2001L, "调动"));
        assertEquals("未检查到许可人员。", HRCertValidateServiceHelper.getValidataMsg(99L, "调动"));
    }
}
