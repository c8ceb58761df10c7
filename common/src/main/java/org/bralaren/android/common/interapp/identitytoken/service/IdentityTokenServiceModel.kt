/*
 * Exposes this app's own identity token to the service layer as a ServiceModel. The call goes
 * straight to the use case, unchanged.
 */
package org.bralaren.android.common.interapp.identitytoken.service

import org.bralaren.android.common.interapp.identitytoken.domain.GetMyIdentityTokenUseCase
import org.bralaren.android.common.service.ServiceModel

class IdentityTokenServiceModel constructor(
    private val getMyIdentityTokenUseCase: GetMyIdentityTokenUseCase,
): ServiceModel() {
    suspend fun getMyIdentityToken(): String? {
        return getMyIdentityTokenUseCase()
    }
}
