package com.alreren.eventkit.common.model.glsdlf;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

import java.util.List;

/**
 * lookups 接口 data 部分：每个 element 对应一个主 SU，按服务端返回顺序排列。
 */
@Data
public class LookupsStruct {

    @JsonProperty("prmDcns")
    private List<PrimarySu> prmDcns;
}
