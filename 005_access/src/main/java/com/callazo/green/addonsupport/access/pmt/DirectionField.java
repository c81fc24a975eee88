package com.callazo.green.addonsupport.access.pmt;

import com.callazo.green.common.foundation.pmt.Direction;

/**
 * The Protocol Mapping Tool Plugin supports two direction paradigms. The LonWorks
 * tool supports passive and active definitions for both Inputs and Outputs. The MODBUS
 * and N2 protocols however, support only passive definitions. This enum supports
 * both definition types.  If you are working with a protocol that only supports passive
 * definitions, the active definitions are translated into their passive equivalents.
 * 
 *
 */
public enum DirectionField
{

    /**
     * Each constant wraps one Direction; the lookup below relies on no two constants sharing one.
     */
    Input_Passive(Direction.Input_Passive),
    Output_Active(Direction.Output_Active),
    Input_Active(Direction.Input_Active),
    Output_Passive(Direction.Output_Passive);

    private Direction direction;

    DirectionField(Direction direction)
    {
        this.direction = direction;
    }
    
    /**
     * Package-private, so only this package converts back to the Direction object.
     */
    Direction getDirection() {
        return direction;
    }

    /**
     * Linear search by identity over all constants; returns null when no constant wraps the given
     * Direction, so callers must check.
     */
    static DirectionField getDirectionField(Direction direction)
    {
        for (DirectionField directionField : DirectionField.values())
        {
            if (directionField.direction == direction)
                return directionField;
        }

        return null;
    }
}
