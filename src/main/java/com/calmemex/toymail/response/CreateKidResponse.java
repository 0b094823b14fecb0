/*
 * Holds the returned Kid alongside the shared status fields from GenericResponse.
 */
package com.calmemex.toymail.response;

import com.calmemex.toymail.model.Kid;

public class CreateKidResponse extends GenericResponse{

    private Kid kid;

    public Kid getKid() {
        return kid;
    }

    public void setKid(Kid kid) {
        this.kid = kid;
    }
}
