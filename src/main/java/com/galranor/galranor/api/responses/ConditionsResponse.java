package com.galranor.galranor.api.responses;

import java.util.ArrayList;

/**
 * Purchase conditions of a gym in the requested locale.
 */
public class ConditionsResponse extends ArrayList<ConditionsResponse.ConditionResponse> {

    /**
     * The answer is a bare JSON array, hence the list subclass.
     */
    public static class ConditionResponse {
        private String accessRules;

        public String getAccessRules() {
            return accessRules;
        }
    }
}
