/*
 * Ties a predicate to one Field, passing on its cost and data type; reset also resets that field.
 */
package com.callazo.green.report.engine;

public abstract class FieldPredicate extends Predicate {
    protected Field field;

    public EvaluationCost getCost() {
        return field.getCost();
    }

    public void reset() {
        super.reset();
        field.reset();
    }

    public String getFieldDataType() {
        return field.getDataType();
    }

    public Field getField() {
        return field;
    }
}
