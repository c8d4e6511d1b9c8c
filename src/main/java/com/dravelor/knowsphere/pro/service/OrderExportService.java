/*
 * Contract for exporting orders. initiateExport returns an ExportResult whose async flag tells
 * whether the file bytes, name and content type came back directly or only a taskId. That id is
 * then passed to getTaskStatus and downloadTaskFile.
 */
package com.dravelor.knowsphere.pro.service;

import com.dravelor.knowsphere.pro.extension.ExportTask;

import java.time.Instant;

import reactor.core.publisher.Mono;

public interface OrderExportService {

    Mono<ExportResult> initiateExport(ExportRequest request);

    Mono<ExportTask> getTaskStatus(String taskId);

    Mono<byte[]> downloadTaskFile(String taskId);

    record ExportRequest(
        String orderType,
        String format,
        Instant dateStart,
        Instant dateEnd,
        String status,
        String productType,
        String paymentChannel,
        String username,
        String requestedBy
    ) {}

    record ExportResult(
        boolean async,
        String taskId,
        byte[] fileData,
        String filename,
        String contentType
    ) {}
}
