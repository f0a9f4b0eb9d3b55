package com.bridador.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bridador.AppDriver;
import com.bridador.MyApplication;
import com.bridador.data.local.entity.UserEntity;
import com.bridador.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInWithGoogleStoresTheDriverAndOpensTheMap() throws Exception {
        MainActivity main = AppDriver.signIn("google");

        MyApplication app = (MyApplication) main.getApplication();
        UserEntity user = AppDriver.offMain(() -> app.appContainer.getUserDao().getUserSync());
        assertNotNull(user);
        assertEquals(Host.server().users.get(1).email, user.getEmail());
        assertTrue(app.appContainer.getTokenManager().isAccessTokenValid());
        assertNotNull(AppDriver.mapFragment(main));
    }
}
