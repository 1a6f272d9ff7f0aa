/*
 * Callback through which the login dialog hands back the user's choices on save.
 */
package com.torleza.sprintr.sprinternet;

import org.json.JSONObject;

public interface LoginListener
{
    void onLogin(boolean isLoginAsx, boolean isPlanned, JSONObject planningData, boolean isLoginSprint, String licencePlate);
}
