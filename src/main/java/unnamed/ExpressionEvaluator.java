/*
 * Evaluates script condition strings to true or false, and computes integer values for script
 * variables. evaluate runs an operator-precedence parse with an operator stack and a value stack
 * over comparison and logic operators. It calls readValue to turn each operand token into a number
 * from game state, such as flags, items, money or unit status. compute and assignMemory instead
 * run a recursive-descent parse of + - * / % through parseSum, parseProduct and parseFactor, and
 * assignMemory stores the result in a script flag slot. evaluate, compute and assignMemory each
 * first pass their text through expandMemory and share the static expression and pos fields, so
 * every call restarts them.
 */
package unnamed;

import Engine.Midlet;

import java.util.Vector;

public final class ExpressionEvaluator {

    /**
     * Cast to GameHost wherever readValue and assignMemory need the map screen, script runner or
     * player; statusValue and the property branch reach the game through Midlet.game instead.
     */
    private GameCanvas host;
    /**
     * Operators are held as their byte codes. evaluate empties both stacks by setting size to 0
     * rather than creating new ones, so the same stacks serve every call.
     */
    private IntStack opStack = new IntStack(20); 
    private IntStack valStack = new IntStack(20); 
    /**
     * An operator's position here is both its row in precedence, when it is on top of opStack, and
     * its column, when it is the incoming character. '#' marks the bottom of opStack and also
     * stands for the end of the input.
     */
    private final String operators = new String("><=&|!()#");  

    // Operator precedence: '<' shift, '>' reduce, '=' matching pair, 'E' syntax error
    private final byte[][] precedence = {
        { 62, 62, 62, 62, 62, 60, 60, 62, 62 }, 
        { 62, 62, 62, 62, 62, 60, 60, 62, 62 },  
        { 60, 60, 62, 62, 62, 60, 60, 62, 62 }, 
        { 60, 60, 60, 62, 62, 60, 60, 62, 62 },  
        { 60, 60, 60, 62, 62, 60, 60, 62, 62 },  
        { 62, 62, 62, 62, 62, 62, 60, 62, 62 },    
        { 60, 60, 60, 60, 60, 60, 60, 61, 69 },        
        { 62, 62, 62, 62, 62, 62, 69, 62, 62 },        
        { 60, 60, 60, 60, 60, 60, 60, 69, 61 }        
    };     

    /**
     * expression and pos are static, so all instances and the static compute share them; each
     * entry point resets both before parsing.
     */
    private static String expression;
    private static int pos;
    /**
     * Index of the last character of expression, set only by evaluate.
     */
    private int end;

    public ExpressionEvaluator(GameCanvas caller) {
        try {
            host = caller;
        } catch (Exception e) {
            GameCanvas.logError(e);
        }
    }

    /**
     * Returns true when the expression's final value is positive. Example: for 2>1, the values 2
     * and 1 are pushed around a shifted '>'. At end of input the incoming '#' reduces '>' to 1,
     * leaving only '#' on opStack, so 1 is popped and the result is true.
     */
    public final boolean evaluate(String expr) {

        char currOp;  

        expression = expandMemory(expr, 0);
        pos = 0;
        end = expression.length() - 1;
        valStack.size = 0;
        opStack.size = 0;

        // The sentinel lets the first real operator shift and lets the end of input force every
        // pending reduction.
        opStack.push((byte)'#');
        while(true) {
            // Finishes only when the input is consumed and every operator has been reduced back to
            // the sentinel.
            if ((pos > end) && (opStack.peek() == (byte)'#')) {
                if (valStack.pop() > 0)
                    return true;
                else
                    return false;
            } else {
                // Past the end, '#' is fed in again on each pass until every stacked operator has
                // been reduced.
                if (pos <= end)
                    currOp = expression.charAt(pos);
                else currOp = '#';
                int a, at = pos;
                // Any character that is not an operator starts an operand read by readValue. One
                // that no operand starts with, such as a space, is a syntax error.
                if ((a = operators.indexOf(currOp)) < 0) {
                    valStack.push(readValue());
                    if (pos == at)
                        return false;
                } else 
                    switch (precedence[operators.indexOf((char)opStack.peek())][a]) {

                    // A matching '(' and ')' are both discarded and no value changes.
                    case '=':                         
                        opStack.pop();
                        pos++;
                        break;
                    case '<':                         
                        opStack.push((byte)currOp);
                        pos++;
                        break;
                    // Reduce applies the top operator to the top values without advancing pos, so
                    // the same incoming character is compared again with the new top.
                    case '>':                         
                        int operand = 0;
                        int operator = opStack.pop();  
                        // '!' is unary: only one value is popped and operand stays 0.
                        if (operator != (byte)'!')
                            operand = valStack.pop();
                        // result holds the left-hand value, which was pushed before operand.
                        int result = valStack.pop();     
                        switch (operator) {
                        case '>':
                            result = (result > operand) ? 1 : 0;
                            break;
                        case '<':
                            result = (result < operand) ? 1 : 0;
                            break;
                        case '=':
                            result = (result == operand) ? 1 : 0;
                            break;
                        case '&':
                            // '&' and '|' treat any positive value as true and zero or negative as
                            // false, and always yield 0 or 1.
                            result = (result > 0 && operand > 0) ? 1 : 0;
                            break;
                        case '|':
                            result = (result <= 0 && operand <= 0) ? 0 : 1;
                            break;
                        case '!':
                            result = (result > 0) ? 0 : 1;
                            break;
                        }
                        valStack.push(result);
                        break;
                    case 'E':                         
                        return false;
                    }
            }
        }
    }

    // Reads the operand starting at pos and returns its value
    private int readValue() {
        // Each prefix test below, indexOf(prefix, start) == start, holds only when the prefix
        // begins exactly at start.
        int start = pos;
        int stop;
        int value;
        char ch;
        String str;

        // Advances pos over letters, digits, brackets, commas and minus signs, stopping on the
        // first other character or one past end. The prefix branches rely on this having consumed
        // through the closing ']'; in event[3]>0, pos stops on '>'.
        for (ch = expression.charAt(pos); (pos <= end) && ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                || (ch >= '0' && ch <= '9') || (ch == '[') || (ch == ']') || (ch == ',') || (ch == '-'))
                && (++pos <= end); ch = expression.charAt(pos)) {
        }
        str = expression;
        stop = pos;

        if (str.indexOf("event[", start) == start) {
            start += 6;
            int id = GameConfig.parseInt(str.substring(start, str.indexOf(']', start)));
            value = GameConfig.flagBytes[id] != 0 ? 1 : 0;
        } else if (str.indexOf("msg[", start) == start) {
            start += 4;
            int id = GameConfig.parseInt(str.substring(start, str.indexOf(']', start)));
            value = (GameConfig.smsPaid[id] == 1) ? 1 : 0;
        } else if (str.indexOf("item[", start) == start) {
            start += 5;
            int e = str.indexOf(']', start);
            int com = str.indexOf(",", start);
            // item[unit,id]: how many copies of item id the unit holds.
            Vector held = ((GameHost) host).mapScreen.findObject(GameConfig.parseInt(str.substring(start, com))).items;
            int id = GameConfig.parseInt(str.substring(com + 1, e));
            // Every matching entry counts, so a unit holding two items with the requested id gives
            // 2.
            value = 0;
            for (int k = 0; k < held.size(); k++) {
                if (((Item) held.elementAt(k)).id == id) {
                    value++;
                }
            }
        } else if (str.indexOf("property[", start) == start) {
            start += 9;
            int e = str.indexOf(']', start);
            int com = str.indexOf(",", start);
            int id = GameConfig.parseInt(str.substring(start, com));
            int prop = GameConfig.parseInt(str.substring(com + 1, e));
            Unit unit = Midlet.game.mapScreen.findObject(id);
            // An absent unit reads -1, as in statusValue.
            value = unit == null ? -1 : unit.parts[0].entries[prop][0];
        } else if (str.indexOf("result", start) == start) {
            value = ((GameHost) host).script.lastResult;
        } else if (str.indexOf("mem[", start) == start) {
            int b = start + "mem[".length();
            int index = GameConfig.parseInt(str.substring(b, str.indexOf("]", b)));
            value = ((GameHost) host).script.flags[index];
        } else if (str.indexOf("money", start) == start) {
            start += 5;
            // money[n] yields the player's money plus n, so money[50] with 200 held reads 250.
            if (start < str.length() && str.charAt(start) == '[') {
                int extra = GameConfig.parseInt(str.substring(start + 1, str.indexOf(']', start + 1)));
                value = extra + ((GameHost) host).player.money;
            } else {
                value = ((GameHost) host).player.money;
            }
        } else if (str.indexOf("magic[", start) == start) {
            start += 6;
            int e = str.indexOf(']', start);
            int com = str.indexOf(",", start);
            int id = GameConfig.parseInt(str.substring(start, com));
            int spell = GameConfig.parseInt(str.substring(com + 1, e));
            GameScreen screen = ((GameHost) host).mapScreen;
            // The spell list comes from the first party member of the player reached through the
            // map screen's display; value is 1 if slot id holds spell anywhere.
            PartyMember member = ((GameHost) screen.display).player.parts[0];
            value = 0;
            if (member.slots[id] != null) {
                for (int k = 0; k < member.slots[id].length; k++) {
                    if (member.slots[id][k] == spell) {
                        value = 1;
                        break;
                    }
                }
            }
        } else if (str.indexOf("status[", start) == start) {
            start += 7;
            // start now points just past "status[", where statusValue expects the unit id.
            value = statusValue(str, start);
        } else {
            System.out.println("string=" + str + " start=" + start + " end=" + stop);
            // Anything else is taken as a number literal over the consumed span; an empty span
            // reads 0.
            value = stop > start ? GameConfig.parseInt(str.substring(start, stop)) : 0;
        }
        return value;
    }

    /**
     * Parses mem[r]=expression. r is the number between "mem[" and the first ']' before '=', and
     * the right side begins two characters after that ']', so '=' must follow ']' directly.
     * Example: mem[4]=2+3 gives b 6, a 5 and r 4, and stores 5 in flags[4]. Always returns 0.
     */
    public final int assignMemory(String inputStr) {
        int r = 0;
        int b = 0;
        int a = 0;
        pos = 0;
        if ((b = inputStr.indexOf("=")) != -1) {
            a = inputStr.substring(0, b).indexOf("]", 0);
            r = GameConfig.parseInt(inputStr.substring(inputStr.indexOf("mem[")+4,a));
        }

        expression = expandMemory(inputStr.substring(a + 2), 0);
        pos = 0;
        ((GameHost) host).script.flags[r] = parseSum(null).value;
        // Writing the slot numbered ScriptRunner.scoreSlot also copies it to
        // PointExchange.bestScore and syncs it.
        if (r == ScriptRunner.scoreSlot) {
            PointExchange.bestScore = ((GameHost) host).script.flags[r];
            PointExchange.syncScore(true);
        }

        return 0;
    }

    /**
     * Returns the integer value of an arithmetic expression and leaves pos at the index of the
     * last character parsed. Example: 8-3-2 folds left to right as (8-3)-2 = 3.
     */
    public static int compute(String expr) {
        ParseResult ret;
        expression = expandMemory(expr, 0);
        pos = 0;
        ret = parseSum(null);
        pos = ret.index - 1;
        return ret.value;
    }

    /**
     * Folds + and - over products left to right, reusing one ParseResult whose index walks the
     * string. On any other character it steps index back one and stops, leaving that character for
     * the caller. An exception below, such as running past the end or dividing by zero, makes it
     * return null.
     */
    private static ParseResult parseSum(ParseResult buff) {
        ParseResult ret;
        char op;
        int i, val1;
        try {
            ret = parseProduct(buff);
            i = ret.value;
            while (ret.index < expression.length()) {
                if (((op = expression.charAt(ret.index++)) == '+')
                    || (op == '-')) {
                    ret = parseProduct(ret);
                    val1 = ret.value;
                    if (op == '+')
                        i += val1;
                    else i -= val1;
                } else {
                    ret.index--;
                    break;
                }
            }
            ret.value = i;
            return ret;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Applies the same fold to *, / and % with Java integer rules, so 7/2 is 3 and 7%2 is 1.
     * Because parseSum calls it for each term, 2+3*4 yields 14.
     */
    private static ParseResult parseProduct(ParseResult buff) {
        ParseResult ret;
        char op;
        int i, val1;
        try {
            ret = parseFactor(buff);
            i = ret.value;
            while (ret.index < expression.length()) {
                if (((op = expression.charAt(ret.index++)) == '*')
                    || (op == '/') || (op == '%')) {
                    ret = parseFactor(ret);
                    val1 = ret.value;
                    if (op == '*') {
                        i *= val1;
                    } else if (op == '/') {
                        i /= val1;
                    } else {
                        i %= val1;
                    }
                } else {
                    ret.index--;
                    break;
                }
            }
            ret.value = i;
 
            return ret;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A factor is either a parenthesised sum or a token. For '(' the nested sum is parsed, then
     * index is stepped past one more character, the closing ')'. Otherwise the first character is
     * taken whatever it is, so a leading '-' joins the token. Digits, letters, brackets and commas
     * follow, and the token is converted with GameConfig.parseInt.
     */
    private static ParseResult parseFactor(ParseResult buff) {
        char c;
        ParseResult ret;
        StringBuffer str;
        // Only the outermost call creates a ParseResult; nested calls carry the same one forward.
        if (buff == null) {
            ret = new ParseResult();
        } else {
            ret = buff;
        }
        if ((c = expression.charAt(ret.index++)) == '(') {
            buff = parseSum(ret);
            ret = buff;
            ret.index++;
            return ret;
        } else {

            str = new StringBuffer();
            str.append(c);

            while (ret.index < expression.length()) {
                if (((c = expression.charAt(ret.index++)) >= '0' && c <= '9')  || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || 
                    (c == '[') || (c == ']') || (c == ',')) {
                    str.append(c);
                } else {
                    ret.index--;
                    break;
                }
            }
            ret.value = GameConfig.parseInt(str.toString());
            return ret;
        }
    }

    // Replaces every mem[...] reference with its numeric value
    private static String expandMemory(String input, int index) {

        int a;
        StringBuffer s = new StringBuffer();
        s.append(input);
        a = 0;

        // Each pass searches again from position 0, so text produced by an earlier replacement is
        // scanned too. The whole span from "mem[" through the next ']' is handed to
        // GameConfig.parseInt.
        while ((a = s.toString().indexOf("mem[", 0)) != -1) {
            int b = 0;
            b = s.toString().indexOf("]", a+1);
            int val = GameConfig.parseInt(s.toString().substring(a,b+1));
            s.delete(a,b+1);
            s.insert(a,val);
        }


        // Sets the static expression as well as returning it.
        expression = s.toString();
        GameConfig.log("Analyzer string=" + expression);
        return expression;
    }  


    /**
     * Reads "id,field]" from a. Field 0..6 selects frame, prevX, prevY, targetX, targetY, facedX
     * or facedY. Returns -1 for an unknown unit or field, which cannot be told apart from a stored
     * -1.
     */
    public static int statusValue(String str, int a) {

        int com,e,id, ent;
        Unit unit;

        // The unit id runs from a to the first comma and the field number from there to the first
        // ']'; both searches start at a.
        e = str.indexOf(']', a);
        com = str.indexOf(",", a);
        id = GameConfig.parseInt(str.substring(a, com));
        ent = GameConfig.parseInt(str.substring(com+1, e));

        unit = Midlet.game.mapScreen.findObject(id);
        if (unit == null)
            return -1;

        if (ent == 0)
            return unit.frame;
        else if (ent == 1)
            return unit.prevX;
        else if (ent == 2)
            return unit.prevY;
        else if (ent == 3)
            return unit.targetX;
        else if (ent == 4)
            return unit.targetY;
        else if (ent == 5)
            return unit.facedX;
        else if (ent == 6)
            return unit.facedY;

        return -1;
    }
}
