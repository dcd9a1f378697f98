/*
 * Launches OrderActivity through Robolectric with the manifest's application, and checks that the
 * application is MyApp and that the inflated layout contains the container view.
 */
package ru.drasazo.ordermachine.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.drasazo.ordermachine.MyApp;
import ru.drasazo.ordermachine.R;

@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {

    @Test
    public void launchesThroughTheManifestWithItsContainer() {
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        assertNotNull(activity.findViewById(R.id.container));
    }
}
