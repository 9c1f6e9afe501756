/*
 * Holds string resource ids, written in decimal, for a language abbreviation, six err_ messages
 * and plain error and warning labels.
 */
package com.bellenor.liban;

public final class R$string {

    /**
     * The values are not sorted by declaration; lang_abbrev is larger than every err_ id, so the
     * order of fields carries no meaning.
     */
    public static final int lang_abbrev = 2131689756;

    public static final int err_connection_error_communication = 2131689610;

    public static final int err_connection_error_unexpected_res = 2131689611;

    public static final int err_file_error = 2131689613;

    public static final int err_login_error = 2131689625;

    public static final int err_server_error = 2131689635;

    public static final int err_unknown_error = 2131689641;

    public static final int error = 2131689646;

    public static final int warning = 2131689923;

}
