/*
 * Callback contract that hands over the list of family base-info records from a query.
 */
package com.privelix.davell.Voice.intferfacer;

import cn.com.broadlink.family.params.BLFamilyBaseInfo;

import java.util.List;

public interface FamilyListInterface {
    public void  queryFamilyBaseInfoList(List<BLFamilyBaseInfo> list);
}
