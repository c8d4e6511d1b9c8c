/*
 * Tests order export against a fresh host per test. First the console routes are shown refusing in
 * the base edition; then OrderExportService is called directly for the synchronous and task-based
 * paths, the per-requester conflict rule and task cleanup. The helpers at the bottom insert Orders
 * and ExportTasks straight through the blocking client, and try-with-resources closes each host so
 * data does not carry over between tests. Task exports are followed by polling getTaskStatus until
 * a phase is reached, and the tests delete any files the tasks leave behind.
 */
package com.dravelor.knowsphere.pro;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dravelor.knowsphere.PluginHost;
import com.dravelor.knowsphere.core.extension.Order;
import com.dravelor.knowsphere.pro.extension.ExportTask;
import com.dravelor.knowsphere.pro.service.OrderExportService;
import com.dravelor.knowsphere.pro.service.OrderExportService.ExportRequest;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

import run.halo.app.extension.Metadata;

/**
 * Order export (Pro): the console routes refuse in the base edition; start, status and download
 * are then driven at OrderExportService, and the cleanup through its reconciler.
 */
class OrderExportTest {

    /**
     * Console API base path of the plugin.
     */
    static final String CONSOLE = "/apis/console.api.knowsphere.dravelor.com/v1alpha1";

    @Test
    void exportRoutesRefuseInBase() {
        // All three routes answer 403 in base; the start route also carries the PRO_REQUIRED
        // message.
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            var admin = plugin.as("admin");
            admin.post().uri(CONSOLE + "/order-exports").bodyValue(Map.of("orderType", "order", "format", "csv"))
                .exchange().expectStatus().isForbidden()
                .expectBody().jsonPath("$.message").isEqualTo(AuthorsTest.PRO_REQUIRED);
            admin.get().uri(CONSOLE + "/order-exports/export-task-x").exchange().expectStatus().isForbidden();
            admin.get().uri(CONSOLE + "/order-exports/export-task-x/download").exchange().expectStatus().isForbidden();
        }
    }

    @Test
    void aSmallExportReturnsTheFileAtOnceAsCsvOrXlsx() throws IOException {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            // Three orders, two of them erin's, so the username filter must keep EXP-3 out.
            order(plugin, "EXP-1", "erin", "12.5");
            order(plugin, "EXP-2", "erin", "3");
            order(plugin, "EXP-3", "frank", "7");
            var export = plugin.bean(OrderExportService.class);

            // The row count is small, so the result carries the file bytes at once and no task is
            // created.
            var csv = export.initiateExport(request("csv", "erin", "admin")).block();
            assertThat(csv.async()).isFalse();
            assertThat(csv.contentType()).startsWith("text/csv");
            assertThat(csv.filename()).endsWith(".csv");
            String text = new String(csv.fileData(), StandardCharsets.UTF_8);
            // The CSV starts with a UTF-8 byte order mark, then the header row.
            assertThat(text).startsWith("\uFEFF订单号,用户名");
            // Rows end in CRLF: a header plus two orders gives 3 parts.
            assertThat(text.split("\r\n")).hasSize(3);
            // The amount 12.5 appears as 12.50, so amounts are written with two decimals.
            assertThat(text).contains("EXP-1,erin,column", "12.50", "EXP-2,erin").doesNotContain("EXP-3");

            var xlsx = export.initiateExport(request("xlsx", "erin", "admin")).block();
            assertThat(xlsx.filename()).endsWith(".xlsx");
            assertThat(xlsx.contentType()).contains("spreadsheetml");
            // An xlsx is a zip archive, so its entries are unpacked to text to search for the
            // values.
            assertThat(unzipText(xlsx.fileData())).contains("EXP-1", "EXP-2", "12.50").doesNotContain("EXP-3");
        }
    }

    @Test
    void aboveFiveHundredRowsTheExportRunsAsATaskToPollAndDownload() throws Exception {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            // 500 rows still export at once, and the 501st row turns the same request into a task,
            // so the threshold is more than 500 rows.
            for (int i = 0; i < 500; i++) {
                order(plugin, "BULK-" + i, "bulk", "1");
            }
            var export = plugin.bean(OrderExportService.class);
            assertThat(export.initiateExport(request("csv", "bulk", "admin")).block().async()).isFalse();

            order(plugin, "BULK-500", "bulk", "1");
            var started = export.initiateExport(request("csv", "bulk", "admin")).block();
            assertThat(started.async()).isTrue();
            // A task result carries only the taskId and no bytes.
            assertThat(started.fileData()).isNull();

            // Polls up to 200 times at 50 ms for the task to complete.
            ExportTask task = awaitPhase(export, started.taskId(), "completed");
            assertThat(task.getSpec().getRequestedBy()).isEqualTo("admin");
            assertThat(task.getStatus().getTotalCount()).isEqualTo(501);
            assertThat(task.getStatus().getFilename()).endsWith(".csv");
            String text = new String(export.downloadTaskFile(started.taskId()).block(), StandardCharsets.UTF_8);
            // 501 rows plus the header give 502 CRLF-separated parts.
            assertThat(text.split("\r\n")).hasSize(502);
            assertThat(text).contains("BULK-0,", "BULK-500,");

            // An unknown task id is reported as 404.
            assertThatThrownBy(() -> export.getTaskStatus("export-task-none").block())
                .isInstanceOfSatisfying(ResponseStatusException.class,
                    e -> assertThat(e.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND));
            // fileKey is a filesystem path, so the finished file is removed once the test is done.
            Files.deleteIfExists(Path.of(task.getStatus().getFileKey()));
        }
    }

    @Test
    void aLargeExportIsRefusedWhileTheSameAdminHasOneProcessing() {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            for (int i = 0; i < 501; i++) {
                order(plugin, "BUSY-" + i, "busy", "1");
            }
            // A processing task owned by root is inserted directly. Because 501 rows would need a
            // task, root's new export is refused with 409.
            task(plugin, "processing", "root", null, null);
            var export = plugin.bean(OrderExportService.class);

            assertThatThrownBy(() -> export.initiateExport(request("xlsx", "busy", "root")).block())
                .isInstanceOfSatisfying(ResponseStatusException.class,
                    e -> assertThat(e.getStatusCode()).isEqualTo(HttpStatus.CONFLICT));
            // a small export does not wait for the running one
            assertThat(export.initiateExport(request("csv", "nobody", "root")).block().async()).isFalse();
            // nor is the task's file downloadable before it completes
            var processing = plugin.host.blockingClient()
                .list(ExportTask.class, t -> "root".equals(t.getSpec().getRequestedBy()), null).get(0);
            // Downloading a task that is still processing is refused.
            assertThatThrownBy(() -> export.downloadTaskFile(processing.getMetadata().getName()).block())
                .isInstanceOf(ResponseStatusException.class);
        }
    }

    @Test
    void theCleanupRemovesExpiredFilesAndTasksOnly() throws Exception {
        try (PluginHost plugin = PluginHost.behindLicenceCheck()) {
            // Temporary files play the part of task output files.
            Path old = Files.createTempFile("export-old", ".csv");
            Path fresh = Files.createTempFile("export-fresh", ".csv");
            // 25 and 30 hours ago are past the cleanup age and one hour is not, so the cutoff lies
            // between 1 and 25 hours.
            String expired = task(plugin, "completed", "admin", old, Instant.now().minus(Duration.ofHours(25)));
            String failed = task(plugin, "failed", "admin", null, Instant.now().minus(Duration.ofHours(30)));
            String recent = task(plugin, "completed", "admin", fresh, Instant.now().minus(Duration.ofHours(1)));

            var client = plugin.host.blockingClient();
            // Polls up to 100 times at 50 ms while either task still exists; cleanup runs without
            // the test calling it.
            for (int i = 0; i < 100 && (client.fetch(ExportTask.class, expired).isPresent()
                || client.fetch(ExportTask.class, failed).isPresent()); i++) {
                Thread.sleep(50);
            }
            assertThat(client.fetch(ExportTask.class, expired)).isEmpty();
            assertThat(client.fetch(ExportTask.class, failed)).isEmpty();
            // Removing the expired task also deletes its file, while the recent task keeps its
            // file, which the test then deletes itself.
            assertThat(old).doesNotExist();
            assertThat(client.fetch(ExportTask.class, recent)).isPresent();
            assertThat(fresh).exists();
            Files.delete(fresh);
        }
    }

    // ---------------------------------------------------------------------------------------------

    static ExportRequest request(String format, String username, String requestedBy) {
        // Only the format, the username filter and requestedBy vary; the other filters stay null.
        return new ExportRequest("order", format, null, null, null, null, null, username, requestedBy);
    }

    static void order(PluginHost plugin, String orderNo, String username, String amount) {
        var order = new Order();
        order.setMetadata(new Metadata());
        // generateName gives every order a unique name, and each order is stored with phase
        // completed.
        order.getMetadata().setGenerateName("order-");
        var spec = new Order.OrderSpec();
        spec.setOrderNo(orderNo);
        spec.setUsername(username);
        spec.setProductType("column");
        spec.setProductId("c1");
        spec.setProductTitle("Course");
        spec.setAmount(new BigDecimal(amount));
        spec.setPaidAmount(new BigDecimal(amount));
        order.setSpec(spec);
        order.setStatus(new Order.OrderStatus());
        order.getStatus().setPhase("completed");
        plugin.host.blockingClient().create(order);
    }

    static String task(PluginHost plugin, String phase, String requestedBy, Path file, Instant completedAt) {
        var task = new ExportTask();
        task.setMetadata(new Metadata());
        // A random UUID keeps task names unique within the host.
        task.getMetadata().setName("export-task-" + java.util.UUID.randomUUID());
        task.setSpec(new ExportTask.ExportTaskSpec());
        task.getSpec().setOrderType("order");
        task.getSpec().setRequestedBy(requestedBy);
        task.setStatus(new ExportTask.ExportTaskStatus());
        task.getStatus().setPhase(phase);
        task.getStatus().setFileKey(file != null ? file.toString() : null);
        task.getStatus().setCompletedAt(completedAt);
        plugin.host.blockingClient().create(task);
        return task.getMetadata().getName();
    }

    /**
     * Returns the last status fetched and fails if the phase was not reached within the polls.
     */
    static ExportTask awaitPhase(OrderExportService export, String taskId, String phase) throws InterruptedException {
        ExportTask task = export.getTaskStatus(taskId).block();
        for (int i = 0; i < 200 && !phase.equals(task.getStatus().getPhase()); i++) {
            Thread.sleep(50);
            task = export.getTaskStatus(taskId).block();
        }
        assertThat(task.getStatus().getPhase()).isEqualTo(phase);
        return task;
    }

    /** The text of every part of an xlsx file, read through its central directory. */
    static String unzipText(byte[] zip) throws IOException {
        // ZipFile reads from a file, so the bytes go to a temporary file that the finally block
        // deletes even if reading fails.
        Path file = Files.write(Files.createTempFile("export", ".xlsx"), zip);
        try (var zipFile = new ZipFile(file.toFile())) {
            var text = new StringBuilder();
            for (var entries = zipFile.entries(); entries.hasMoreElements(); ) {
                text.append(new String(zipFile.getInputStream(entries.nextElement()).readAllBytes(),
                    StandardCharsets.UTF_8));
            }
            return text.toString();
        } finally {
            Files.delete(file);
        }
    }
}
