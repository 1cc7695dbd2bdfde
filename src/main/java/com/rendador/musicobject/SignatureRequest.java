/*
 * Adds no members to SignatureRequestDTO; it exposes only what that type declares.
 */
package com.rendador.musicobject;

import com.rendador.musicobject.dto.SignatureRequestDTO;

public interface SignatureRequest extends SignatureRequestDTO{

}
