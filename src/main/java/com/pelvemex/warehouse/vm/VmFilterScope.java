/*
 * Extends the common stat filter scope with CPU, ready and swap-wait percent ranges, each starting
 * at 0.0 to 0.0. Both adaptToDto overloads first let the superclass fill the common fields. They
 * then cast the DTO to the matching v300 or v310 VmFilterScope and push only the max of each range
 * into it through update.
 */
package com.pelvemex.warehouse.vm;

import com.pelvemex.api.rest.vcommon.dto.MinMax;
import com.pelvemex.warehouse.CommonStatFilterScope;

public class VmFilterScope extends CommonStatFilterScope {
    // Specifc field of min and max value of CPU percent ranges.
    private MinMax cpuPercent = new MinMax(0.0, 0.0);
    /**
     * The getters return these field instances themselves, not copies.
     */
    private MinMax readyPercent = new MinMax(0.0, 0.0);
    private MinMax swapWaitPercent = new MinMax(0.0, 0.0);

    public MinMax getCpuPercent() {
        return cpuPercent;
    }

    public MinMax getReadyPercent() {
        return readyPercent;
    }

    public MinMax getSwapWaitPercent() {
        return swapWaitPercent;
    }

    @Override
    public void adaptToDto(com.pelvemex.api.rest.v300.dto.domain.CommonStatFilterScope dto) {
        super.adaptToDto(dto);
        // This cast throws ClassCastException if the DTO passed in is not a v300 VmFilterScope.
        com.pelvemex.api.rest.v300.dto.domain.VmFilterScope vmDto = (com.pelvemex.api.rest.v300.dto.domain.VmFilterScope)dto;
        vmDto.getCpuPercent().update(getCpuPercent().getMax());
        vmDto.getReadyPercent().update(getReadyPercent().getMax());
        vmDto.getSwapWaitPercent().update(getSwapWaitPercent().getMax());
    }

    @Override public void adaptToDto(com.pelvemex.api.rest.v310.dto.domain.CommonStatFilterScope dto) {
        super.adaptToDto(dto);
        // This cast throws ClassCastException if the DTO passed in is not a v310 VmFilterScope.
        com.pelvemex.api.rest.v310.dto.domain.VmFilterScope vmDto = (com.pelvemex.api.rest.v310.dto.domain.VmFilterScope)dto;
        vmDto.getCpuPercent().update(getCpuPercent().getMax());
        vmDto.getReadyPercent().update(getReadyPercent().getMax());
        vmDto.getSwapWaitPercent().update(getSwapWaitPercent().getMax());
    }
}
