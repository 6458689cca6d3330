/*
 * Checks under Robolectric that each constant in every nested class of R resolves to the resource
 * of the same type and name in the app package, and that 21 constants are checked in all.
 */
package it.velrofen.app;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void everyIdInRNamesTheSameResourceInThePackagedApk() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Style fields use underscores where the resource name has dots, so for R.style
                // the underscores are turned back into dots: a field Theme_App would be expected
                // as "it.velrofen.app:style/Theme.App".
                String expected = "it.velrofen.app:" + type.getSimpleName() + "/"
                        + (type == R.style.class ? field.getName().replace('_', '.') : field.getName());
                assertEquals(expected, resources.getResourceName(field.getInt(null)));
                checked++;
            }
        }
        assertEquals(21, checked);
    }
}
