// Stand-in for the platform's entity event: a business event raised by an operation on bills, with the ids of the
// bills it went through (as text) and the operation's option variables (as JSON).
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {
    private final List<String> businesskeys;
    private final String variables;

    public EntityEvent(Long eventId, String eventNumber, List<String> businesskeys, String variables) {
        super(eventId, eventNumber);
        this.businesskeys = businesskeys;
        this.variables = variables;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public String getVariables() {
        return variables;
    }
}
