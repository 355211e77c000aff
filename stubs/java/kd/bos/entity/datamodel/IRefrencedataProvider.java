// Stand-in for the platform's provider of reference data: fills the references of data entities.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntities, DynamicObjectType type);
}
