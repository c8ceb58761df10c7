/*
 * Returns this app's own identity token as the raw string from the repository, without parsing it
 * into an IdentityToken.
 */
package org.bralaren.android.common.interapp.identitytoken.domain

import org.bralaren.android.common.interapp.identitytoken.data.repository.IdentityTokenRepository

class GetMyIdentityTokenUseCase constructor(private val identityTokenRepository: IdentityTokenRepository){
    suspend operator fun invoke(): String? {
        return identityTokenRepository.getMyIdentityToken()
    }
}
