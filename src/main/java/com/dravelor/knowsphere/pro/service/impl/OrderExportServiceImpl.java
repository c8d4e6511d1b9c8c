/*
 * Exports payment orders or exchange orders as CSV or Excel, and chooses between an inline
 * response and a background job by how many orders match the request. The request is first counted
 * through the same listing methods that later feed the file, so the count and the exported rows
 * use the same filters. Small results are turned into row maps, rendered by the file generator and
 * returned as bytes. Larger ones create an ExportTask resource in the "processing" phase, render
 * in the background, write the file under the temp directory, and move the task to "completed" or
 * "failed". Clients then poll the task and download its file by task name.
 */
package com.dravelor.knowsphere.pro.service.impl;

import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.pro.extension.ExchangeOrder;
import com.dravelor.knowsphere.pro.extension.ExportTask;
import com.dravelor.knowsphere.pro.service.ExportFileGenerator;
import com.dravelor.knowsphere.pro.service.OrderExportService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * 订单导出服务实现。
 *
 * <p>导出策略：
 * <ul>
 *   <li>匹配记录数 ≤ 500 时，同步生成文件直接返回</li>
 *   <li>匹配记录数 > 500 时，提交异步任务，写入 ExportTask CR 后返回 taskId</li>
 * </ul>
 * 异步生成完成后文件写入临时目录。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OrderExportServiceImpl implements OrderExportService {

    /**
     * Reactive extension store, used to list orders and to create, fetch and update ExportTask
     * resources.
     */
    private final ReactiveExtensionClient client;
    /**
     * Renders the collected row maps into CSV or Excel bytes, using an ordered column map for the
     * chosen order type.
     */
    private final ExportFileGenerator fileGenerator;

    /** 同步导出记录数上限 */
    private static final int ASYNC_THRESHOLD = 500;

    /** 导出文件临时目录 */
    private static final Path EXPORT_DIR = Path.of(System.getProperty("java.io.tmpdir"), "knowsphere-exports");

    // ==================== 发起导出 ====================

    @Override
    public Mono<ExportResult> initiateExport(ExportRequest request) {
        // The count comes from listing and filtering the same orders the export will read. A count
        // of exactly 500 still takes the inline path, while 501 becomes a background task.
        return countMatchingOrders(request)
                .flatMap(count -> {
                    if (count <= ASYNC_THRESHOLD) {
                        return exportSync(request, count);
                    } else {
                        return exportAsync(request);
                    }
                });
    }

    // ==================== 查询任务状态 ====================

    @Override
    public Mono<ExportTask> getTaskStatus(String taskId) {
        // An unknown task name becomes a 404 error instead of an empty result, and
        // downloadTaskFile relies on that to stop early.
        return client.fetch(ExportTask.class, taskId)
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND,
                        "导出任务不存在: " + taskId)));
    }

    /**
     * Resolves a finished task to its file bytes. A task that is still processing, has failed or
     * has no file path, and a file no longer on disk, all give the same 404 message.
     */
    @Override
    public Mono<byte[]> downloadTaskFile(String taskId) {
        return getTaskStatus(taskId)
                .flatMap(task -> {
                    ExportTask.ExportTaskStatus status = task.getStatus();
                    // Status may be null on a stored resource. fileKey is set only by the
                    // background job, in the same update that moves the phase to "completed".
                    if (status == null || !"completed".equals(status.getPhase()) || status.getFileKey() == null) {
                        return Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND,
                                "导出文件已过期或不存在"));
                    }

                    // fileKey holds the full path written by generateFileAsync: the export
                    // directory plus the task name and extension.
                    Path filePath = Path.of(status.getFileKey());
                    if (!Files.exists(filePath)) {
                        return Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND,
                                "导出文件已过期或不存在"));
                    }

                    // Reading the file is blocking I/O, so it is subscribed on the bounded elastic
                    // scheduler instead of the reactive thread.
                    return Mono.fromCallable(() -> Files.readAllBytes(filePath))
                            .subscribeOn(Schedulers.boundedElastic());
                });
    }

    // ==================== 内部方法 ====================

    /**
     * 统计匹配过滤条件的记录数。
     */
    Mono<Long> countMatchingOrders(ExportRequest request) {
        // Any orderType other than "order", null included, is treated as an exchange-order export,
        // here and in every other branch on orderType.
        if ("order".equals(request.orderType())) {
            return listPaymentOrders(request).count();
        } else {
            return listExchangeOrders(request).count();
        }
    }

    /**
     * 同步导出：记录数 ≤ 500 时，生成文件并直接返回字节数组。
     */
    private Mono<ExportResult> exportSync(ExportRequest request, long count) {
        // The row converter and its column map are picked as a pair for the order type, so the
        // generator gets both from the same branch.
        Flux<Map<String, Object>> orderFlux;
        LinkedHashMap<String, String> columns;

        if ("order".equals(request.orderType())) {
            orderFlux = listPaymentOrders(request)
                    .map(this::orderToMap);
            columns = ExportFileGenerator.ORDER_COLUMNS;
        } else {
            orderFlux = listExchangeOrders(request)
                    .map(this::exchangeOrderToMap);
            columns = ExportFileGenerator.EXCHANGE_ORDER_COLUMNS;
        }

        // All rows are buffered into one list before rendering, because the generator takes a
        // complete list.
        return orderFlux.collectList()
                .map(orders -> {
                    byte[] fileData;
                    // Any format other than "csv" produces Excel, which matches the content type
                    // chosen below and the extension in buildFilename.
                    if ("csv".equals(request.format())) {
                        fileData = fileGenerator.generateCsv(orders, columns);
                    } else {
                        fileData = fileGenerator.generateExcel(orders, columns);
                    }

                    String filename = buildFilename(request);
                    String contentType = "csv".equals(request.format())
                            ? "text/csv; charset=UTF-8"
                            : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

                    // Inline result: not async and no task name, but with the bytes, download
                    // filename and MIME type filled in.
                    return new ExportResult(false, null, fileData, filename, contentType);
                });
    }

    /**
     * 异步导出：记录数 > 500 时，检查并发锁、写入 ExportTask CR，异步生成文件。
     */
    private Mono<ExportResult> exportAsync(ExportRequest request) {
        // The concurrency check emits either an error or nothing, so then() reaches the create
        // step only when the requester has no processing task. defer holds back building the task
        // until that check has passed.
        return checkConcurrentExport(request.requestedBy())
                .then(Mono.defer(() -> {
                    // 创建 ExportTask CR
                    ExportTask task = new ExportTask();
                    Metadata metadata = new Metadata();
                    // generateName lets the store give the task a unique name with this prefix.
                    // The assigned name is read back from the created resource below.
                    metadata.setGenerateName("export-task-");
                    task.setMetadata(metadata);

                    ExportTask.ExportTaskSpec spec = new ExportTask.ExportTaskSpec();
                    spec.setOrderType(request.orderType());
                    spec.setFormat(request.format());
                    spec.setDateStart(request.dateStart());
                    spec.setDateEnd(request.dateEnd());
                    spec.setOrderStatus(request.status());
                    spec.setProductType(request.productType());
                    spec.setPaymentChannel(request.paymentChannel());
                    spec.setUsername(request.username());
                    spec.setRequestedBy(request.requestedBy());
                    task.setSpec(spec);

                    ExportTask.ExportTaskStatus status = new ExportTask.ExportTaskStatus();
                    // checkConcurrentExport looks for this starting phase, so the task blocks
                    // further async exports by the same requester until it is marked completed or
                    // failed.
                    status.setPhase("processing");
                    task.setStatus(status);

                    return client.create(task);
                }))
                .flatMap(createdTask -> {
                    // The store-assigned name serves both as the task id returned to the caller
                    // and as the base name of the stored file.
                    String taskName = createdTask.getMetadata().getName();

                    // 异步生成文件
                    generateFileAsync(taskName, request);

                    // generateFileAsync only subscribes and then returns, so the task id comes
                    // back while the file is still being built.
                    return Mono.just(new ExportResult(true, taskName, null, null, null));
                });
    }

    /**
     * 检查是否存在正在处理中的导出任务（同一管理员）。
     */
    private Mono<Void> checkConcurrentExport(String requestedBy) {
        // With no requester name no lock applies, and such requests may start any number of async
        // exports.
        if (!StringUtils.hasText(requestedBy)) {
            return Mono.empty();
        }

        // Both conditions go into one field query, so only this requester's tasks that are still
        // "processing" match.
        ListOptions options = ListOptions.builder()
                .fieldQuery(Queries.and(
                        Queries.equal("spec.requestedBy", requestedBy),
                        Queries.equal("status.phase", "processing")))
                .build();

        // hasElements stops at the first match, and a match turns into a 409 CONFLICT error.
        return client.listAll(ExportTask.class, options, Sort.unsorted())
                .hasElements()
                .flatMap(hasProcessing -> {
                    if (hasProcessing) {
                        return Mono.error(new ResponseStatusException(HttpStatus.CONFLICT,
                                "您已有一个导出任务正在处理中，请等待完成后再发起新的导出"));
                    }
                    return Mono.empty();
                });
    }

    /**
     * 异步生成导出文件：收集数据 → 生成文件 → 写入临时目录 → 更新 ExportTask CR。
     */
    private void generateFileAsync(String taskName, ExportRequest request) {
        // Selection mirrors exportSync. The listing runs again here, after the task has already
        // been created.
        Flux<Map<String, Object>> orderFlux;
        LinkedHashMap<String, String> columns;

        if ("order".equals(request.orderType())) {
            orderFlux = listPaymentOrders(request)
                    .map(this::orderToMap);
            columns = ExportFileGenerator.ORDER_COLUMNS;
        } else {
            orderFlux = listExchangeOrders(request)
                    .map(this::exchangeOrderToMap);
            columns = ExportFileGenerator.EXCHANGE_ORDER_COLUMNS;
        }

        // subscribeOn moves the subscription onto the bounded elastic scheduler. This method
        // returns once it has subscribed, and nothing waits on the outcome.
        orderFlux.collectList()
                .subscribeOn(Schedulers.boundedElastic())
                .subscribe(orders -> {
                    // Only an IOException from building or writing the file is caught here and
                    // recorded as a failed task. A query error goes to the error callback below
                    // instead.
                    try {
                        byte[] fileData;
                        if ("csv".equals(request.format())) {
                            fileData = fileGenerator.generateCsv(orders, columns);
                        } else {
                            fileData = fileGenerator.generateExcel(orders, columns);
                        }

                        String filename = buildFilename(request);
                        // The extension follows the same csv-or-xlsx rule as buildFilename, but
                        // the stored file is named after the task, not after the download name.
                        String ext = "csv".equals(request.format()) ? ".csv" : ".xlsx";

                        // 写入临时目录
                        Files.createDirectories(EXPORT_DIR);
                        // For a task named "export-task-abc12" in csv format, the file becomes
                        // knowsphere-exports/export-task-abc12.csv under java.io.tmpdir, and that
                        // full path is stored as fileKey.
                        Path filePath = EXPORT_DIR.resolve(taskName + ext);
                        Files.write(filePath, fileData);

                        // 更新 ExportTask CR
                        client.fetch(ExportTask.class, taskName)
                                .flatMap(task -> {
                                    // The fetched task's status object is changed in place and
                                    // then saved with update, so fields not set here keep their
                                    // stored values.
                                    ExportTask.ExportTaskStatus s = task.getStatus();
                                    s.setPhase("completed");
                                    s.setFileKey(filePath.toString());
                                    s.setFilename(filename);
                                    // totalCount is the number of rows actually written. It can
                                    // differ from the earlier count if orders changed between the
                                    // two listings.
                                    s.setTotalCount(orders.size());
                                    s.setCompletedAt(Instant.now());
                                    return client.update(task);
                                })
                                .subscribe();

                    } catch (IOException e) {
                        // The task name is logged so the failure can be matched to its ExportTask
                        // resource.
                        log.error("导出文件生成失败: taskName={}", taskName, e);
                        markTaskFailed(taskName, e.getMessage());
                    }
                }, error -> {
                    // Errors from listing orders arrive here, before any file has been written.
                    log.error("导出数据查询失败: taskName={}", taskName, error);
                    markTaskFailed(taskName, error.getMessage());
                });
    }

    /**
     * 标记导出任务失败。
     */
    private void markTaskFailed(String taskName, String errorMessage) {
        // Fetches the task again and sets it to "failed" with the message and a completion time,
        // without waiting for the result. Leaving "processing" also releases the requester's lock,
        // since the concurrency check only matches that phase.
        client.fetch(ExportTask.class, taskName)
                .flatMap(task -> {
                    ExportTask.ExportTaskStatus s = task.getStatus();
                    s.setPhase("failed");
                    s.setErrorMessage(errorMessage);
                    s.setCompletedAt(Instant.now());
                    return client.update(task);
                })
                .subscribe();
    }

    // ==================== 数据查询 ====================

    /**
     * 查询支付订单（应用过滤条件）。
     */
    private Flux<Order> listPaymentOrders(ExportRequest request) {
        // The indexed query narrows the listing by at most one field. Every condition, the indexed
        // one included, is checked again in the filter below.
        ListOptions.ListOptionsBuilder optionsBuilder = ListOptions.builder();

        // 索引查询只使用一个条件，优先级：status > productType > username
        if (StringUtils.hasText(request.status())) {
            optionsBuilder.fieldQuery(Queries.equal("status.phase", request.status()));
        } else if (StringUtils.hasText(request.productType())) {
            optionsBuilder.fieldQuery(Queries.equal("spec.productType", request.productType()));
        } else if (StringUtils.hasText(request.username())) {
            optionsBuilder.fieldQuery(Queries.equal("spec.username", request.username()));
        }

        ListOptions options = optionsBuilder.build();

        // Example: with status "paid" and username "alice", the listing uses the status.phase
        // index, and the filter then drops paid orders whose spec.username is not "alice".
        return client.listAll(Order.class, options, Sort.unsorted())
                .filter(order -> {
                    Order.OrderSpec spec = order.getSpec();

                    // status 过滤（在内存中应用其他条件）
                    if (StringUtils.hasText(request.status())) {
                        // A missing status counts as a null phase, so it never equals a non-blank
                        // requested status and the order is dropped.
                        String phase = order.getStatus() != null ? order.getStatus().getPhase() : null;
                        if (!request.status().equals(phase)) return false;
                    }

                    // productType 过滤
                    if (StringUtils.hasText(request.productType())) {
                        String pt = spec != null ? spec.getProductType() : null;
                        if (!request.productType().equals(pt)) return false;
                    }

                    // username 过滤
                    if (StringUtils.hasText(request.username())) {
                        String un = spec != null ? spec.getUsername() : null;
                        if (!request.username().equals(un)) return false;
                    }

                    // paymentChannel 过滤
                    if (StringUtils.hasText(request.paymentChannel())) {
                        String channel = spec != null ? spec.getPaymentChannel() : null;
                        if (!request.paymentChannel().equals(channel)) return false;
                    }

                    // 日期范围过滤
                    if (request.dateStart() != null || request.dateEnd() != null) {
                        // Both bounds are inclusive, because isBefore and isAfter are false for
                        // equal instants: an order created exactly at dateEnd is kept.
                        Instant createdAt = order.getMetadata().getCreationTimestamp();
                        // Once any date bound is set, orders without a creation timestamp are
                        // excluded.
                        if (createdAt == null) return false;
                        if (request.dateStart() != null && createdAt.isBefore(request.dateStart())) return false;
                        if (request.dateEnd() != null && createdAt.isAfter(request.dateEnd())) return false;
                    }

                    return true;
                });
    }

    /**
     * 查询兑换订单（应用过滤条件）。
     */
    private Flux<ExchangeOrder> listExchangeOrders(ExportRequest request) {
        // For exchange orders, the index uses only status or productType. Username and payment
        // channel from the request are not applied to them at all.
        ListOptions.ListOptionsBuilder optionsBuilder = ListOptions.builder();

        if (StringUtils.hasText(request.status())) {
            optionsBuilder.fieldQuery(Queries.equal("status.phase", request.status()));
        } else if (StringUtils.hasText(request.productType())) {
            optionsBuilder.fieldQuery(Queries.equal("spec.productType", request.productType()));
        }

        ListOptions options = optionsBuilder.build();

        return client.listAll(ExchangeOrder.class, options, Sort.unsorted())
                .filter(order -> {
                    ExchangeOrder.ExchangeOrderSpec spec = order.getSpec();

                    // status 过滤
                    if (StringUtils.hasText(request.status())) {
                        // The phase is an enum, so the requested status must equal its name()
                        // exactly, case included.
                        String phase = order.getStatus() != null && order.getStatus().getPhase() != null
                                ? order.getStatus().getPhase().name() : null;
                        if (!request.status().equals(phase)) return false;
                    }

                    // productType 过滤
                    if (StringUtils.hasText(request.productType())) {
                        // Product type is matched the same way, against the enum constant's name.
                        String pt = spec != null && spec.getProductType() != null
                                ? spec.getProductType().name() : null;
                        if (!request.productType().equals(pt)) return false;
                    }

                    // 日期范围过滤
                    if (request.dateStart() != null || request.dateEnd() != null) {
                        Instant createdAt = order.getMetadata().getCreationTimestamp();
                        if (createdAt == null) return false;
                        if (request.dateStart() != null && createdAt.isBefore(request.dateStart())) return false;
                        if (request.dateEnd() != null && createdAt.isAfter(request.dateEnd())) return false;
                    }

                    return true;
                });
    }

    // ==================== 数据转换 ====================

    /**
     * 将支付订单转换为导出 Map。
     */
    Map<String, Object> orderToMap(Order order) {
        // A LinkedHashMap keeps insertion order, so each row's keys stay in a fixed order. A null
        // spec or status leaves every field that depends on it null instead of failing.
        Map<String, Object> map = new LinkedHashMap<>();
        Order.OrderSpec spec = order.getSpec();
        Order.OrderStatus status = order.getStatus();

        map.put("orderNo", spec != null ? spec.getOrderNo() : null);
        map.put("username", spec != null ? spec.getUsername() : null);
        map.put("productType", spec != null ? spec.getProductType() : null);
        map.put("productTitle", spec != null ? spec.getProductTitle() : null);
        map.put("amount", spec != null ? spec.getAmount() : null);
        map.put("paidAmount", spec != null ? spec.getPaidAmount() : null);
        map.put("discountAmount", spec != null ? spec.getDiscountAmount() : null);
        map.put("couponName", spec != null ? spec.getCouponName() : null);
        map.put("pointsDeducted", spec != null ? spec.getPointsDeducted() : null);
        map.put("paymentChannel", spec != null ? spec.getPaymentChannel() : null);
        map.put("paymentNo", spec != null ? spec.getPaymentNo() : null);
        map.put("phase", status != null ? status.getPhase() : null);
        // Metadata is dereferenced without a null check, and creation time comes from it rather
        // than from the spec.
        map.put("createdAt", order.getMetadata().getCreationTimestamp());
        map.put("paidAt", status != null ? status.getPaidAt() : null);
        map.put("completedAt", status != null ? status.getCompletedAt() : null);
        map.put("refundedAt", status != null ? status.getRefundedAt() : null);
        map.put("refundAmount", status != null ? status.getRefundAmount() : null);

        return map;
    }

    /**
     * 将兑换订单转换为导出 Map。
     */
    Map<String, Object> exchangeOrderToMap(ExchangeOrder order) {
        Map<String, Object> map = new LinkedHashMap<>();
        ExchangeOrder.ExchangeOrderSpec spec = order.getSpec();
        ExchangeOrder.ExchangeOrderStatus status = order.getStatus();
        // The address is looked up once. A missing spec or address leaves all six address fields
        // null.
        ExchangeOrder.ShippingAddress addr = spec != null ? spec.getShippingAddress() : null;

        map.put("orderNo", spec != null ? spec.getOrderNo() : null);
        map.put("username", spec != null ? spec.getUsername() : null);
        map.put("productName", spec != null ? spec.getProductName() : null);
        map.put("productDisplayName", spec != null ? spec.getProductDisplayName() : null);
        // Product type is written by its enum name, while phase below uses the enum's getValue().
        map.put("productType", spec != null && spec.getProductType() != null ? spec.getProductType().name() : null);
        map.put("pointsSpent", spec != null ? spec.getPointsSpent() : null);
        map.put("phase", status != null && status.getPhase() != null ? status.getPhase().getValue() : null);

        // 收货与物流字段
        map.put("recipientName", addr != null ? addr.getRecipientName() : null);
        map.put("phone", addr != null ? addr.getPhone() : null);
        map.put("province", addr != null ? addr.getProvince() : null);
        map.put("city", addr != null ? addr.getCity() : null);
        map.put("district", addr != null ? addr.getDistrict() : null);
        map.put("address", addr != null ? addr.getAddress() : null);
        map.put("shippingCompany", spec != null ? spec.getShippingCompany() : null);
        map.put("trackingNumber", spec != null ? spec.getTrackingNumber() : null);

        // As with payment orders, creation time comes from metadata and is never null-guarded
        // here.
        map.put("createdAt", order.getMetadata().getCreationTimestamp());
        map.put("shippedAt", status != null ? status.getShippedAt() : null);
        map.put("completedAt", status != null ? status.getCompletedAt() : null);

        return map;
    }

    /**
     * 构建导出文件名：订单类型中文标签 + 导出日期（上海时区）。
     */
    private String buildFilename(ExportRequest request) {
        // The label follows the same "order"-or-exchange rule. The date is taken in Asia/Shanghai,
        // so an export just after midnight there carries the new day whatever the server's own
        // zone is.
        String typeLabel = "order".equals(request.orderType()) ? "支付订单导出" : "兑换订单导出";
        String date = LocalDate.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ISO_LOCAL_DATE);
        String ext = "csv".equals(request.format()) ? ".csv" : ".xlsx";
        // Example: a CSV payment-order export is named 支付订单导出_ followed by the date in yyyy-MM-dd
        // form and .csv.
        return typeLabel + "_" + date + ext;
    }
}
