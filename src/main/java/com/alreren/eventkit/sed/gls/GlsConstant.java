/*
 * Request paths and reply codes for the remote lookup service. GlsOperate appends each path to the
 * configured server address.
 */
package com.alreren.eventkit.sed.gls;

public class GlsConstant {

    public  static final String LOOK_LIST           = "/v1/gls/looklist";

    public  static final String LOOK_SU_TYPE        = "/v1/gls/looksutype";

    public  static final String LOOKUP_PATH         = "/v1/gls/lookup";

    public  static final String LOOKUPS_PATH        = "/v1/gls/lookups";

    /**
     * In GlsOperate, only SUCCESSFUL is compared against a reply code. Any other value, including
     * the three below, makes the calling method throw ServiceException.
     */
    public  static final int SUCCESSFUL             = 0;
    public  static final int PARAM_NULL             = 661400;
    public  static final int NOT_FOUND              = 661403;
    public  static final int SYS_ERR                = 669999;
}
