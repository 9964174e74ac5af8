/*
 * Tests ValidatorFactory's chain of AbstractValidator subclasses, which run in the order added and
 * share one params map. In the default mode the chain stops at the first failure and returns that
 * message. With the all flag every validator runs and the failures are joined with ';'. Both modes
 * return null when nothing fails. runs records which validators executed, so each case checks how
 * far the chain went as well as its result.
 */
package kd.hr.hpfs.business.validator;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ValidatorFactoryTest {

    private final List<String> runs = new ArrayList<>();

    /** A caller's validator: fails when the params hold its key. */
    private final class KeyValidator extends AbstractValidator {

        private final String key;

        KeyValidator(String key) {
            this.key = key;
        }

        @Override
        protected String realValidate(Map<String, Object> params) {
            runs.add(key);
            errorMsg = params.containsKey(key) ? key + " 不合法" : null;
            return errorMsg;
        }
    }

    private Object run(boolean all, String... failing) {
        runs.clear();
        Map<String, Object> params = new HashMap<>();
        // A key fails only by being present in params; its value true is never read.
        Arrays.stream(failing).forEach(k -> params.put(k, true));
        return new ValidatorFactory(params, all).addValidator(new KeyValidator("a")).addValidator(new KeyValidator("b"))
                .addValidator(new KeyValidator("c")).startValidate();
    }

    @Test
    void aChainStopsAtTheFirstFailureOrInValidateAllModeJoinsEveryFailure() {
        assertEquals("b 不合法", run(false, "b", "c"));
        assertEquals(Arrays.asList("a", "b"), runs);
        assertNull(run(false));
        assertEquals(Arrays.asList("a", "b", "c"), runs);

        assertEquals("a 不合法;c 不合法", run(true, "a", "c"));
        assertEquals(Arrays.asList("a", "b", "c"), runs);
        assertNull(run(true));
    }
}
