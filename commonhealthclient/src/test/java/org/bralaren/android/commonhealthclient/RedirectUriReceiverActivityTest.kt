/*
 * Drives RedirectUriReceiverActivity with built redirect intents and checks which one it forwards.
 * setUp stores a temporary auth state holding a code verifier and makes that store the shared
 * instance the activity reads. redirect builds a callback URI from key-value pairs, adds a
 * referrer and an authorization identifier, creates the activity, and returns whatever it started.
 * One test checks the forwarded intents; the other breaks one check at a time and expects nothing
 * to start.
 */
package org.bralaren.android.commonhealthclient

import android.content.Intent
import android.net.Uri
import org.bralaren.android.common.interapp.AuthorizationRedirectUriKeys
import org.bralaren.android.common.util.CodeChallenge
import org.bralaren.android.commonhealthclient.state.InterappServiceTemporaryAuthState
import org.bralaren.android.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The authorization redirect: RedirectUriReceiverActivity hands a redirect on to
 * AuthorizationManagementActivity only when RedirectUriReceiverActivityViewModel accepts its
 * referrer, action, code challenge and status.
 */
@RunWith(RobolectricTestRunner::class)
class RedirectUriReceiverActivityTest {

    /**
     * The challenge derived from the stored verifier, which an accepted redirect must echo.
     */
    private lateinit var codeChallenge: String

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        val store = CommonHealthStore(application, developerConfiguration(), InMemoryKeyValueStore(secure = false))
        val codeVerifier = CodeChallenge.createCodeVerifier()
        codeChallenge = CodeChallenge.createCodeChallenge(codeVerifier)
        // The temporary state holds the verifier that the activity checks the echoed challenge
        // against.
        store.authStateManager.setTemporaryAuthState("alias", InterappServiceTemporaryAuthState("alias", codeVerifier = codeVerifier))
        // The activity reaches the store through the shared instance, so it must be set before any
        // redirect is built.
        CommonHealthStore.setSharedInstance(store)
    }

    /** Delivers a redirect and returns the intent the receiver started, if any. */
    private fun redirect(
        vararg parameters: Pair<AuthorizationRedirectUriKeys, String>,
        action: String = Intent.ACTION_VIEW,
        referrer: String = CH_APP_ID
    ): Intent? {
        val uri = Uri.parse(CALLBACK_URI).buildUpon()
        // Pairs are appended in the order given, so any subset can be sent to test one missing or
        // wrong parameter.
        parameters.forEach { (key, value) -> uri.appendQueryParameter(key.paramKey, value) }
        val intent = Intent(action, uri.build())
            .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://$referrer"))
            .putExtra("AUTHORIZATION_IDENTIFIER", "attempt")
        val activity = Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, intent).create().get()
        // Null when the activity started nothing, which is how a refused redirect shows.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun acceptedRedirectsGoToTheAuthorizationScreen() {
        val challenge = AuthorizationRedirectUriKeys.CODE_CHALLENGE to codeChallenge
        // A consented redirect needs its token; the token and the identifier are carried on to the
        // COMPLETE action.
        val consented = redirect(challenge, AuthorizationRedirectUriKeys.STATUS to "consented", AuthorizationRedirectUriKeys.TOKEN to "token")!!
        assertEquals(AuthorizationManagementActivity::class.java.name, consented.component?.className)
        assertEquals("org.bralaren.android.commonhealthclient.AuthorizationManagementActivity.COMPLETE", consented.action)
        assertEquals("token", consented.data?.getQueryParameter("token"))
        assertEquals("attempt", consented.getStringExtra("AUTHORIZATION_IDENTIFIER"))

        redirect(challenge, AuthorizationRedirectUriKeys.STATUS to "canceled")!!
        // An error is handed on without a status, so the authorization screen can report it.
        redirect(challenge, AuthorizationRedirectUriKeys.ERROR to "anything")!!
    }

    @Test
    fun redirectsFailingAnyCheckAreIgnored() {
        val challenge = AuthorizationRedirectUriKeys.CODE_CHALLENGE to codeChallenge
        val canceled = AuthorizationRedirectUriKeys.STATUS to "canceled"
        // Each line breaks one check: the referrer, the action, a missing challenge, a wrong
        // challenge, then a missing status, a status in the wrong case, and consented without a
        // token.
        assertNull(redirect(challenge, canceled, referrer = "org.example.other"))
        assertNull(redirect(challenge, canceled, action = Intent.ACTION_SEND))
        assertNull(redirect(canceled))
        assertNull(redirect(AuthorizationRedirectUriKeys.CODE_CHALLENGE to "not-the-challenge", canceled))
        assertNull(redirect(challenge))
        assertNull(redirect(challenge, AuthorizationRedirectUriKeys.STATUS to "Canceled"))
        assertNull(redirect(challenge, AuthorizationRedirectUriKeys.STATUS to "consented"))
    }
}
