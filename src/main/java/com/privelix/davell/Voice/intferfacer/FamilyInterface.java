/*
 * Callback contract reporting a family change's success, message and family id, and delivering a
 * family's full information.
 */
package com.privelix.davell.Voice.intferfacer;

import cn.com.broadlink.family.params.BLFamilyAllInfo;

public interface FamilyInterface {
    public void  familyInfoChanged(Boolean isSuccee,String msg,String familyId);
    public void  familyAllInfo(BLFamilyAllInfo familyAllInfo);//获取家庭信息
}
