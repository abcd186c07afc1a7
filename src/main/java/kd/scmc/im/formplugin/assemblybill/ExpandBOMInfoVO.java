/*
 * Mutable holder of two Long ids and one BigDecimal rate, exposed through plain getters and
 * setters with no checks, so every field stays null until its setter is called.
 */
package kd.scmc.im.formplugin.assemblybill;

import java.math.BigDecimal;

/**
 * 拆装合并单展开BOM辅助信息VO
 */
public class ExpandBOMInfoVO {

	private Long materialInvId;
	
	private Long subInvUnitId;
	
	/**
	 * Kept as BigDecimal so the rate keeps its exact decimal scale; nothing here gives it a
	 * default value.
	 */
	private BigDecimal bomUseageRate;

	public Long getMaterialInvId() {
		return materialInvId;
	}

	public void setMaterialInvId(Long materialInvId) {
		this.materialInvId = materialInvId;
	}

	public Long getSubInvUnitId() {
		return subInvUnitId;
	}

	public void setSubInvUnitId(Long subInvUnitId) {
		this.subInvUnitId = subInvUnitId;
	}

	public BigDecimal getBomUseageRate() {
		return bomUseageRate;
	}

	public void setBomUseageRate(BigDecimal bomUseageRate) {
		this.bomUseageRate = bomUseageRate;
	}
}
