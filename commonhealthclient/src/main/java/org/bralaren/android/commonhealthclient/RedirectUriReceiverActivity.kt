/*
 * Handles an authorization redirect. If the store is initialized and the view model accepts the
 * intent and referrer, it hands the intent to the authorization management flow. It then always
 * finishes.
 */
package org.bralaren.android.commonhealthclient

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity

/**
 * @hide
 */
internal class RedirectUriReceiverActivity: AppCompatActivity() {

    private val viewModel by viewModels<RedirectUriReceiverActivityViewModel> { vmFactory }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The short-circuit means the view model is only created and consulted once the store is
        // initialized.
        if (CommonHealthStore.isInitialized && viewModel.canRespondToRedirect(intent, referrer)) {
            startActivity(AuthorizationManagementActivity.createResponseHandlingIntent(this, intent))
        }
        finish()
    }

}
