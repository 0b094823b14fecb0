/*
 * Holds a Kid, a Toy and a URL string on top of the shared status fields of GenericResponse.
 */
package com.calmemex.toymail.response;

import com.google.gson.annotations.SerializedName;
import com.calmemex.toymail.model.Kid;
import com.calmemex.toymail.model.Toy;

public class CreateToyResponse extends GenericResponse{

    /**
     * Gson fills this from the JSON key agent_url rather than from the field name.
     */
    @SerializedName("agent_url") private String agenturl;
    private Kid kid;
    private Toy toy;

    public String getAgenturl() {
        return agenturl;
    }

    public void setAgenturl(String agenturl) {
        this.agenturl = agenturl;
    }

    public Kid getKid() {
        return kid;
    }

    public void setKid(Kid kid) {
        this.kid = kid;
    }

    public Toy getToy() {
        return toy;
    }

    public void setToy(Toy toy) {
        this.toy = toy;
    }
}
