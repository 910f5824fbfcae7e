/*
 * Evaluates an expression of calculation elements in postfix order against a form's data record
 * and returns a double. calculate walks the elements once and pushes each constant or question
 * answer onto an operand stack. For each operation it pops one or two operands, hands them to eval
 * and pushes the result. getTokenType maps the first character of an operation to one of the token
 * constants that eval switches on. A well-formed expression leaves exactly one value on the stack
 * at the end.
 */
package com.cytario.prontoforms.math;

import com.cytario.forms.CalculationException;
import com.cytario.forms.QuestionDataType;
import com.cytario.forms.QuestionWrapper;
import com.cytario.forms.manage.models.datarecords.CurrencyAnswer;
import com.cytario.forms.manage.models.datarecords.QuestionAnswer;
import com.cytario.forms.manage.models.formdefinitions.CalculationElement;
import com.cytario.prontoforms.Constants;
import com.cytario.prontoforms.QuestionNotFoundException;
import com.cytario.prontoforms.R;
import com.cytario.prontoforms.utils.DurationUtils;

import java.util.List;
import java.util.Stack;

public class Calculation {
    /**
     * Calculates the value of a mathematical expression.
     *
     * @param expression   A list of calculation elements in postfix order.
     * @param dataRecordItem The data record, which is used to lookup values for questions in the expression.
     * @return The value of the expression.
     * @throws com.cytario.forms.CalculationException if an error occurs while calculating the expression.
     * @throws QuestionNotFoundException if a question in the expression could not be found in the data record.
     * There is no guarantee that this is thrown before evaluating the entire expression.
     */
    public static double calculate(List<CalculationElement> expression, QuestionWrapper dataRecordItem)
            throws CalculationException, QuestionNotFoundException {
        Stack<Double> operandStack = new Stack<Double>();
        int count = expression.size();
        for (int i = 0; i < count; ++i) {
            CalculationElement element = expression.get(i);

            String elementType = element.getElementType();
            if (elementType.equalsIgnoreCase("Operation")) {
                // Only the first character of the operation string is examined, so "+x" is treated
                // as addition.
                int token = getTokenType(element.getOperation().charAt(0));
                // Log and natural log are unary and consume one operand, so eval receives null as
                // the left-hand side for them.
                if (token == OPLN || token == OPLOG) {
                    if (operandStack.size() < 1)
                        throw new CalculationException(String.format(Constants.getString(R.string.CalculationInvalidExpr), ""));
                    operandStack.push(eval(null, token, operandStack.pop()));
                }
                else {
                    // Binary operations need two operands; fewer means the postfix sequence is
                    // malformed, for example an operator that comes before its values.
                    if (operandStack.size() < 2)
                        throw new CalculationException(String.format(Constants.getString(R.string.CalculationInvalidExpr), ""));
                    // The right operand is popped first because it was pushed last. For [8, 2,
                    // "-"], right is 2 and left is 8, giving 6; swapping the pops would give -6.
                    Double right = operandStack.pop();
                    operandStack.push(eval(operandStack.pop(), token, right));
                }
            }
            else if (elementType.equalsIgnoreCase("Question")) {
                // Per the javadoc, a question id missing from the record raises
                // QuestionNotFoundException, possibly after earlier elements were already
                // evaluated.
                QuestionWrapper q = dataRecordItem.findQuestion(element.getQuestionId());
                if (q.isIgnored()) {
                    // Default to 0.0 for Calculation if the question is hidden.
                    operandStack.push(0.0);
                }
                else {
                    Object value = null;
                    QuestionAnswer dq = q.toJSONAnswer();

                    List values = null;
                    if (dq != null) {
                        values = dq.getAnswers();
                    }
                    // Only the first answer in the answer list feeds the calculation.
                    if (values != null && values.size() > 0) {
                        value = values.get(0);
                    }
                    if (value != null) {
                        try {
                            QuestionDataType qt = QuestionDataType.fromValue(dq.getQuestionDataType());
                            double d;
                            // Duration answers arrive as Long and are converted to seconds,
                            // currency answers supply their numeric value, and every other type is
                            // parsed from its string form, so "4.5" becomes 4.5.
                            switch (qt) {
                                case DURATION:
                                    Long duration = (Long) value;
                                    d = DurationUtils.toSeconds(duration);
                                    break;
                                case CURRENCY:
                                    CurrencyAnswer answer = (CurrencyAnswer) value;
                                    d = answer.getValue();
                                    break;
                                default:
                                    d = Double.parseDouble(value.toString());
                                    break;
                            }
                            // The element's unary minus negates the looked-up answer, so an answer
                            // of 5 is pushed as -5.
                            if (element.getUnaryMinus()){
                                d = -1 * d;
                            }
                            operandStack.push(d);
                        }
                        catch (NumberFormatException e) {
                            throw new CalculationException(String.format(Constants.getString(R.string.CalculationInvalidValue), value), e);
                        }
                    }
                    else {
                        // An unanswered question uses the element's configured empty value parsed
                        // as a double, or 0.0 when none is configured.
                        operandStack.push(element.getEmptyQuestionValue() != null ? Double.parseDouble(element.getEmptyQuestionValue()) : 0.0);
                    }
                }
            }
            else if (elementType.equalsIgnoreCase("Constant")) {
                // A constant is parsed from its string and a null constant counts as 0.0. Elements
                // whose type matches none of the three branches push nothing.
                operandStack.push(element.getConstant() != null ? Double.parseDouble(element.getConstant()) : 0.0);
            }
        }
        // The expression must reduce to a single value. For example, [2, 3] with no operator
        // leaves two values and is rejected, and an empty list leaves none.
        if (operandStack.size() != 1)
            throw new CalculationException(String.format(Constants.getString(R.string.CalculationInvalidExpr), ""));
        return (operandStack.pop());
    }

    // Tokenized operation values.
    private final static int OPDIV = 0;
    private final static int OPMULT = 1;
    private final static int OPADD = 2;
    private final static int OPSUBT = 3;
    private final static int OPEXP = 4;
    private final static int UNARYMINUS = 5;
    private final static int LPAREN = 6;
    private final static int RPAREN = 7;
    private final static int NUMBER = 8;
    private static final int NULL = 9;
    private static final int OPLN = 10;
    private static final int OPLOG = 11;
    /**
     * Error code for invalid operation strings.
     */
    private final static int ERROR = -1;

    /**
     * Applies one token to its operands. Only OPLN and OPLOG accept a null lhs; for them d1
     * becomes 0.0 and is not used.
     */
    private static Double eval(Double lhs, int operation, Double rhs) throws CalculationException {
        if (lhs == null && operation!= OPLN && operation != OPLOG) {
            throw new CalculationException(Constants.getString(R.string.CalculationGeneralError));
        }
        double d1 = lhs == null ? 0.0 : lhs;
        double d2 = rhs;

        switch (operation) {
            case OPLOG:
                return Math.log10(rhs);
            case OPLN:
                return Math.log(rhs);
            case OPMULT:
                return d1 * d2;
            case OPDIV:
                // Division by exactly zero raises an error instead of producing infinity. Other
                // cases follow Math, so log10(0) gives negative infinity and the log of a negative
                // number gives NaN.
                if (d2 == 0.0) {
                    throw new CalculationException(Constants.getString(R.string.CalculationDivByZero));
                }
                return d1 / d2;
            case OPADD:
                return d1 + d2;
            case OPSUBT:
                return d1 - d2;
            case OPEXP:
                return Math.pow(d1, d2);
            case UNARYMINUS:
                return -d2;
        }

        // Tokens that no case handles, such as parentheses, NUMBER or ERROR, produce 0.0.
        return 0.0;
    }

    /**
     * Both '/' and '\\' mean division, '`' is base-10 log and '~' is natural log. The range '0' to
     * just below ':' covers the digits 0 to 9, which together with '.' count as NUMBER.
     */
    private static int getTokenType(char op) {
        switch (op) {
            case '/':
            case '\\':
                return OPDIV;
            case '*':
                return OPMULT;
            case '+':
                return OPADD;
            case '-':
                return OPSUBT;
            case '^':
                return OPEXP;
            case '(':
                return LPAREN;
            case ')':
                return RPAREN;
            case '?':
                return NULL;
            case '`':
                return OPLOG;
            case '~':
                return OPLN;
        }
        if (op >= '0' && op < ':' || op == '.') {
            return NUMBER;
        }

        return ERROR;
    }


}
