package com.alreren.eventkit.sed.gls;

import com.alreren.eventkit.common.model.glsdlf.PrimarySu;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * lookup 接口 data 部分：查询自身的结果码和主 SU。
 * 与 PrimarySu（dcnType/dcnId）、LookupsStruct（prmDcns）一致，主 SU 的 JSON 键为 "prmDcn"。
 */
@Data
public class PrimarySuResult {

    @JsonProperty("code")
    private int code;
    @JsonProperty("prmDcn")
    private PrimarySu primarySu;
}
