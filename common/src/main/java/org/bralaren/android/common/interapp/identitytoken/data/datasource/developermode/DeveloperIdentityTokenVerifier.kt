/*
 * Accepts every identity token without inspecting it: verify returns normally for any JWT string
 * and never throws.
 */
package org.bralaren.android.common.interapp.identitytoken.data.datasource.developermode

import org.bralaren.android.common.interapp.identitytoken.data.datasource.IdentityTokenVerifier

public class DeveloperIdentityTokenVerifier : IdentityTokenVerifier {
	// Right now we always simulate that the identity token has been verified
	override suspend fun verify(jwt: String) {
	}
}
