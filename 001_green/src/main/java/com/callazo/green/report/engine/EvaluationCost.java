/*
 * Defines four ranked cost levels, from FREE at 0 to HIGH at 3. The private constructor means only
 * these instances exist, so costs compare by identity.
 */
package com.callazo.green.report.engine;

import com.callazo.green.common.NumericConstant;

public class EvaluationCost extends NumericConstant {
	public static final EvaluationCost FREE = new EvaluationCost("free", 0);
    public static final EvaluationCost LOW = new EvaluationCost("low", 1);
    public static final EvaluationCost MEDIUM = new EvaluationCost("medium", 2);
	public static final EvaluationCost HIGH = new EvaluationCost("high", 3);

	private EvaluationCost(String strValue, int intVal) {
		super(strValue, intVal);
	}
}
