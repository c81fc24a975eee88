package com.callazo.green.core.sched;

import com.callazo.green.common.CJException;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * When it is time for us to actually resolve our scheduling stuff so we can apply it,
 * it is important for us to do that.  The resolver translates these ScheduleGroups
 * into itty-bitty pieces that the recipient can handle.  There are two flavors of this
 * that we currently handle; Carrier CMnet and BACnet.
 */

public interface Resolver {

    /**
     * Basic resolution of the various ordered schedules will occur
     * here.
     * @param parent the ScheduleModuleBase for the module we are finding schedules on.
     * @param allSchedules the list of ModuleSchedules
     * @param category the schedule category being resolved
     * @throws ScheduleException
     */
    public Object resolveScheduleData(CoreNode parent, List allSchedules, ScheduleCategory category) throws ScheduleException;

    /**
     * The logic here is complicated.  For a given factory this routine can find ScheduleBases that
     * aren't in the factory-derived list.
     * Further, all nodes that are in the factory-derived list and are in the ScheduleBase list
     * should be updated and have any changes to them cause updates posted to the modules.
     * The nodes that are in the ScheduleBase list but are NOT in the factory-derived list
     * should be left alone.  This is causing them to remain and that is ok.
     *
     * @param conn The connection to the network
     * @param factoryNode The factory representation being uploaded
     * @param resolved The underlying data representation which has been previously prepared and should be applied to the factory.
     */
    public void applyResolvedSchedule(Connection conn, CoreNode factoryNode, Object resolved ) throws CJException;
}
