// Stand-in for the platform's business-event plugin: subscribed in an entity's metadata to "<entity>.<opKey>"
// (the operation's "events"), it is handed the event after the operation has run.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent evt);
}
