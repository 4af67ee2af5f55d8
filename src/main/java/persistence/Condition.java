/*
 * Evaluates a condition tree against a Record. A leaf compares the field named by leftKey with the
 * constant rightValue; a composite node joins two sub-conditions with operator 7 (and) or 8 (or).
 * Each side resolves to a field value, a sub-condition result or a constant, and matches then
 * applies the operator. A field the record lacks resolves to MISSING, so it never equals a
 * constant.
 */
package persistence;

public class Condition {
    String leftKey;
    Object leftValue;
    Condition leftCondition;

    String rightKey;
    Object rightValue;
    Condition rightCondition;

    /**
     * Codes 1 to 8 as labelled in matches; any other code makes matches return false.
     */
    int operator;

    /**
     * Sentinel for an absent field. It equals only itself, so equals (1) on a missing field is
     * false and not-equals (2) is true.
     */
    public static final Object MISSING = new Object();

    /**
     * Leaf form: the record field named by key is compared against value.
     */
    public Condition(String key, int operator, Object value) {
        this.leftKey = key;
        this.rightValue = value;
        this.operator = operator;
    }

    /**
     * Composite form: each side resolves to the Boolean result of its sub-condition.
     */
    public Condition(Condition leftCondition, int operator, Condition rightCondition) {
        this.leftCondition = leftCondition;
        this.rightCondition = rightCondition;
        this.operator = operator;
    }

    /**
     * Checks a field key first, then a sub-condition, then the constant. A null stored value
     * becomes MISSING, so equals below is never called on null when a key is set.
     */
    private Object resolveLeft(Record data) {
        if (leftKey != null) {
            Object target = data.get(leftKey);
            return target == null ? Condition.MISSING : target;
        } else if (leftCondition != null) {
            return leftCondition.matches(data) ? Boolean.TRUE : Boolean.FALSE;
        }
        return leftValue;
    }

    private Object resolveRight(Record data) {
        if (rightKey != null) {
            Object target = data.get(rightKey);
            return target == null ? Condition.MISSING : target;
        } else if (rightCondition != null) {
            return rightCondition.matches(data) ? Boolean.TRUE : Boolean.FALSE;
        }
        return rightValue;
    }

    public boolean matches(Record data) {
        Object left = resolveLeft(data);
        switch (operator) {
        case 7: // logical and
            // The && and || operators skip resolveRight when the left side already decides the
            // result, so the right sub-condition is not evaluated then.
            return Record.isTrue(left) && Record.isTrue(resolveRight(data));
        case 8: // logical or
            return Record.isTrue(left) || Record.isTrue(resolveRight(data));
        case 1: // equals
            return left.equals(resolveRight(data));
        case 2: // not equals
            return !left.equals(resolveRight(data));
        case 3: { // greater than
            Object right = resolveRight(data);
            // A string on either side forces a text comparison, even against a number. Example:
            // Integer 5 against "10" compares "5" with "10" and gives true, because '5' sorts
            // after '1'.
            if (left instanceof String || right instanceof String) {
                String one = Record.toText(left);
                String two = Record.toText(right);
                return one.compareTo(two) > 0;
            }
            // If either side is floating point, both are compared as doubles; otherwise both go
            // through toLong. A missing field then counts as 0: against Integer 0 it fails
            // greater-than but passes greater-or-equal.
            if (left instanceof Double || left instanceof Float || right instanceof Double || right instanceof Float) {
                return (Record.toDouble(left) > Record.toDouble(right));
            } 
            return (Record.toLong(left) > Record.toLong(right));
        }
        case 4: { // greater than or equal
            Object right = resolveRight(data);
            if (left instanceof String || right instanceof String) {
                String one = Record.toText(left);
                String two = Record.toText(right);
                return one.compareTo(two) >= 0;
            }
            if (left instanceof Double || left instanceof Float || right instanceof Double || right instanceof Float) {
                return (Record.toDouble(left) >= Record.toDouble(right));
            }
            return (Record.toLong(left) >= Record.toLong(right));
        }
        case 5: { // less than
            Object right = resolveRight(data);
            if (left instanceof String || right instanceof String) {
                String one = Record.toText(left);
                String two = Record.toText(right);
                return one.compareTo(two) < 0;
            }
            if (left instanceof Double || left instanceof Float || right instanceof Double || right instanceof Float) {
                return (Record.toDouble(left) < Record.toDouble(right));
            }
            return (Record.toLong(left) < Record.toLong(right));
        }
        case 6: { // less than or equal
            Object right = resolveRight(data);
            if (left instanceof String || right instanceof String) {
                String one = Record.toText(left);
                String two = Record.toText(right);
                return one.compareTo(two) <= 0;
            }
            if (left instanceof Double || left instanceof Float || right instanceof Double || right instanceof Float) {
                return (Record.toDouble(left) <= Record.toDouble(right));
            }
            return (Record.toLong(left) <= Record.toLong(right));
        }
        }

        return false;
    }
}
