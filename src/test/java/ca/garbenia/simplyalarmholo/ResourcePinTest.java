/*
 * Checks that resource ids stay fixed. For each R inner class it asks Resources for the id of
 * every field name and compares it with the constant compiled into R. The count guard makes sure
 * the loop actually matched resources, rather than passing on an empty scan.
 */
package ca.garbenia.simplyalarmholo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcePinTest {

    /** Every R field whose resource was compiled has the id that public.xml pins for it. */
    @Test
    public void compiledResourcesKeepTheirCommittedIds() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            // R.styleable holds int arrays and attribute indexes rather than resource ids, so
            // reading them as ids would fail or compare meaningless values.
            if (type == R.styleable.class) {
                continue;
            }
            for (Field field : type.getFields()) {
                int compiled = resources.getIdentifier(field.getName(), type.getSimpleName(), MConstants.appPackageName);
                // getIdentifier returns 0 for a name with no compiled resource, and such fields
                // are skipped.
                if (compiled != 0) {
                    assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), compiled);
                    checked++;
                }
            }
        }
        // Fails if fewer than 201 fields were compared.
        assertTrue(checked > 200);
    }
}
