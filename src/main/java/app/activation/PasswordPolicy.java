/*
 * Turns two stored settings, a minimum length that defaults to 8 and a complexity level that
 * defaults to 0, into a hint text and a pass or fail check for a new password. passwordHint maps
 * the level to a localized phrase and puts the length in front of it. validatePassword maps the
 * same level to a regular expression, checks the length first and then applies the pattern through
 * matchesPolicy. Both methods read the settings on every call, so a changed setting takes effect
 * on the next call.
 */
package app.activation;

import java.util.regex.Pattern;

import app.resources.TextResources;
import app.util.UserSettings;

/**
 * Class to validate the password policy.
 */
public class PasswordPolicy
{
    /**
     * Both methods pick a constant by indexing values() with the stored level, so the declaration
     * order must stay in step with the level numbers 0 to 3; reordering the constants would change
     * which policy a stored setting selects.
     */
    enum ComplexityLevel
    {
        COMPLEXITY_NONE(0),
        COMPLEXITY_ALPHANUMERIC(1),
        COMPLEXITY_ALPHANUMERIC_BOTH_CASE(2),
        COMPLEXITY_ALPHANUMERIC_BOTH_CASE_SPECIAL_CHAR(3);

        private int level;
        private ComplexityLevel(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }
    }

    /**
     * The hint to display above the password fields.
     *
     * @return The hint.
     */
    public static String passwordHint()
    {
        // The hint falls back to a minimum length of 8, the same as validatePassword.
        // With the setting unset, the hint and the check agree.
        int length = UserSettings.getInt("pref.device.password.min.length", 8);
        // The stored level is used directly as an index into values(), so it must lie between 0
        // and 3.
        int level = UserSettings.getInt("pref.device.password.complexity", ComplexityLevel.COMPLEXITY_NONE.getLevel());
        String complexity;

        switch (ComplexityLevel.values()[level]) {
            case COMPLEXITY_NONE:
                complexity = TextResources.getInstance().getText("update.password.hint0");
                break;
            case COMPLEXITY_ALPHANUMERIC:
                complexity = TextResources.getInstance().getText("update.password.hint1");
                break;
            case COMPLEXITY_ALPHANUMERIC_BOTH_CASE:
                complexity = TextResources.getInstance().getText("update.password.hint2");
                break;
            case COMPLEXITY_ALPHANUMERIC_BOTH_CASE_SPECIAL_CHAR:
                complexity = TextResources.getInstance().getText("update.password.hint3");
                break;
            default:
                return "";
        }

        // For a length of 8 and level 1 the result is the hint-start text, then " 8 ", then the
        // hint1 text.
        complexity = TextResources.getInstance().getText("update.password.hint.start") + " "
                + length + " " + complexity;

        return complexity;
    }

    /**
     * Determine whether a password passes the policy.
     *
     * @param password The password to be validated.
     * @return An error message or an empty string.
     */
    public static String validatePassword(String password)
    {
        // The same key and the same default of 8 as passwordHint, so the hint and the check quote
        // the same length.
        int length = UserSettings.getInt("pref.device.password.min.length", 8);
        int level = UserSettings.getInt("pref.device.password.complexity", ComplexityLevel.COMPLEXITY_NONE.getLevel());
        String pattern;

        switch (ComplexityLevel.values()[level]) {
            case COMPLEXITY_NONE:
                // This pattern is never compiled; it only marks level 0, and the equals check
                // below returns before matching.
                pattern = ".";
                break;
            case COMPLEXITY_ALPHANUMERIC:
                // matches() needs the whole string to match, and the lookaheads require at least
                // one letter and one digit anywhere in it; "abc12345" passes and "abcdefgh" fails.
                pattern =".*(?=.*[A-Za-z])(?=.*[0-9]).*";
                break;
            case COMPLEXITY_ALPHANUMERIC_BOTH_CASE:
                pattern = ".*(?=.*[A-Z])(?=.*[a-z])(?=.*[0-9]).*";
                break;
            case COMPLEXITY_ALPHANUMERIC_BOTH_CASE_SPECIAL_CHAR:
                // Needs an uppercase letter, a lowercase letter, a digit and a character from the
                // bracketed set, and .{8,} adds its own 8-character floor whatever the length
                // setting says.
                pattern = "^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9])(?=.*?[\\[\\]\\-\"~!@#?!@$%^&*_+='|(){}:;<>,./\\\\]).{8,}$";
                break;
            default:
                return "";
        }

        String landmarkOfBadMatch = TextResources.getInstance().getText("update.password.policy.error");
        // Length is checked before any pattern, so a short password fails even at level 0.
        if (password.length() < length)
            return landmarkOfBadMatch;

        // Level 0 ends here: any password that reached this point is long enough and passes.
        if (pattern.equals("."))
            return "";

        if (matchesPolicy(password, pattern))
            return "";

        return landmarkOfBadMatch;
    }

    public static boolean matchesPolicy(String password, String pattern){
        // The pattern is compiled on each call, and the result is true only when the entire
        // password matches.
        return Pattern.compile(pattern).matcher(password).matches();
    }
}
