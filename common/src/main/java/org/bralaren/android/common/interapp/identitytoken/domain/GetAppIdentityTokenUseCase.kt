/*
 * Fetches another app's identity token through the repository and parses it with
 * IdentityToken.fromJWT. The result is nullable, so callers must handle a missing or unparsed
 * token.
 */
package org.bralaren.android.common.interapp.identitytoken.domain

import android.content.Context
import org.bralaren.android.common.interapp.identitytoken.data.models.IdentityToken
import org.bralaren.android.common.interapp.identitytoken.data.repository.IdentityTokenRepository

class GetAppIdentityTokenUseCase constructor(
    private val identityTokenRepository: IdentityTokenRepository,
){
    suspend operator fun invoke(context: Context, appId: String): IdentityToken? {
        return IdentityToken.fromJWT(identityTokenRepository.getAppIdentityToken(context, appId))
    }
}
