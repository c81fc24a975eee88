package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.NibDescriptorImpl;
import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * BACnet PID microblock (m$bpd): a proportional, integral and derivative loop driving its output
 * between minimum_output and maximum_output from the error between input and setpoint.
 * <p/>
 * The enable and bias inputs are optional; the defaults "enable_is_absent" and "bias_is_absent"
 * of the block tell whether the block has them. Without an enable wire the loop always runs;
 * without a bias wire the bias parameter is used.
 */
public class MbBPD extends Microblock {

    /////////////////////////////////////////////////
    // Database parameters for correct recompiling //
    /////////////////////////////////////////////////

    public float proportional_gain = 1.0f;
    public float integral_gain;           // per second
    public float derivative_gain;         // seconds
    public float bias;
    public float minimum_output = 0.0f;
    public float maximum_output = 100.0f;
    public boolean direct_acting;
    public boolean enable_is_absent = true;
    public boolean bias_is_absent = true;

    //////////////////////////////////////////////////
    // Wire inputs, outputs and internal work space //
    //////////////////////////////////////////////////

    public float input_value;
    public float input_setpoint;
    public boolean input_enable = true;
    public float error;
    public float integral_term;
    public float present_value;

    /**
     * False until the first enabled pass and again after any disabled one. While it is false,
     * lastError and lastTime are not used.
     */
    private boolean running;
    private float lastError;
    private long lastTime;

    @Override
    public void execute(final MicroblockExecutionEnvironment exec) throws Exception {
        // inputs
        input_value = exec.consumeAnalogWire();     //0 analog in: controlled value
        input_setpoint = exec.consumeAnalogWire();  //1 analog in: setpoint
        // Wires are consumed in the order makeNibDescriptors numbers them: input, setpoint, then
        // enable and bias only when the block has them.
        input_enable = enable_is_absent || exec.consumeDigitalWire();
        if (!bias_is_absent)
            bias = exec.consumeAnalogWire();

        // Reverse acting by default: the error is positive while the value is below setpoint.
        // Example: setpoint 72 and value 70 give error 2, or -2 when direct acting.
        error = direct_acting ? input_value - input_setpoint : input_setpoint - input_value;
        final long now = exec.getTimeInSeconds();

        if (!input_enable) {
            // A disabled loop rests at its minimum and starts afresh when enabled again.
            running = false;
            integral_term = 0.0f;
            present_value = minimum_output;
        } else {
            float derivative = 0.0f;
            // The check now > lastTime also keeps seconds above zero, so the derivative never
            // divides by zero. A second pass within the same second adds no integral and no
            // derivative.
            if (running && now > lastTime) {
                final float seconds = now - lastTime;
                integral_term += integral_gain * error * seconds;
                derivative = derivative_gain * (error - lastError) / seconds;
            }
            // Example: gain 1, bias 0, error 2, integral 5 and no derivative give output 7.
            float output = bias + proportional_gain * error + integral_term + derivative;
            // Anti-windup: the integral term is held back so the sum stays within the limits.
            if (output > maximum_output) {
                integral_term -= output - maximum_output;
                output = maximum_output;
            } else if (output < minimum_output) {
                integral_term += minimum_output - output;
                output = minimum_output;
            }
            present_value = output;
            running = true;
        }
        // Saved on disabled passes too; running false keeps the next enabled pass from using them.
        lastError = error;
        lastTime = now;

        // outputs
        exec.provideAnalogWire(present_value); //0 analog out: output
    }

    /**
     * Inputs: INPUT and SETPOINT, then ENABLE and BIAS when the block has them; one output.
     */
    public static List makeNibDescriptors(Element blk) throws Exception {
        try {
            List result = new ArrayList();
            Element defaults = childByAttribute(blk, "reference-name", "defaults");
            result.add(new NibDescriptorImpl(false, false, 1, 0, "INPUT"));
            result.add(new NibDescriptorImpl(false, false, 2, 1, "SETPOINT"));
            // Optional inputs take the next free number, so a block with only BIAS has it as input
            // 3.
            int counter = 3;
            if (isPresent(defaults, "enable_is_absent")) {
                result.add(new NibDescriptorImpl(false, true, counter, counter - 1, "ENABLE"));
                ++counter;
            }
            if (isPresent(defaults, "bias_is_absent")) {
                result.add(new NibDescriptorImpl(false, false, counter, counter - 1, "BIAS"));
                ++counter;
            }
            result.add(new NibDescriptorImpl(true, false, 1, 1, "OUTPUT"));
            return result;
        } catch (Exception e) {
            throw new Exception("Bad XML for microblock named " +
                blk.getAttribute("reference-name") + ": " + e);
        }
    }

    /**
     * Only an explicit value "false" of the "..._is_absent" setting means the wire exists. A
     * missing defaults element or setting means it is absent.
     */
    private static boolean isPresent(Element defaults, String expression) {
        if (defaults == null)
            return false;
        Element setting = childByAttribute(defaults, "expression", expression);
        return setting != null && "false".equals(setting.getAttributeValue("value"));
    }

    /**
     * The first child whose attribute has the value, or null (as the descriptor loader looks up
     * block settings).
     */
    static Element childByAttribute(Element parent, String attributeName, String attributeValue) {
        // Searches direct children only. The parent must not be null.
        for (int i = 0; i < parent.getChildren().size(); i++) {
            Element child = (Element) parent.getChildren().get(i);
            if (attributeValue.equals(child.getAttributeValue(attributeName)))
                return child;
        }
        return null;
    }
}
