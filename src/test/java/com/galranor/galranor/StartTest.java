package com.galranor.galranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galranor.galranor.fragments.GymsSearchFragment;
import com.galranor.galranor.utils.Utils;

import org.junit.Test;

public class StartTest extends JobHarness {

    @Test
    public void splashOpensTheGymSearchWithTheServersCount() {
        MainActivity main = startApp();
        assertEquals(12, Utils.totalGyms);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof GymsSearchFragment);
    }
}
