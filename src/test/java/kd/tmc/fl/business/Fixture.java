/*
 * Base for the job tests. Before each test the store is reset and refilled from
 * examples/lease.json. Subclasses then add or change bills through JSON or store calls, and run
 * named operations through TmcOperateServiceHelper. They read back bills, ordered validation
 * messages or amounts.
 */
package kd.tmc.fl.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import host.Json;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 测试数据：examples/lease.json（已审核合同101，三期未执行租金计划；已审核收款单201；暂存的费用均摊单301）
 */
public abstract class Fixture {

    @BeforeEach
    void loadExample() throws IOException {
        Store.reset();
        // The path is relative to the working directory; the reader is closed even when loading
        // throws.
        try (Reader reader = Files.newBufferedReader(Paths.get("examples/lease.json"), StandardCharsets.UTF_8)) {
            Json.load(reader);
        }
    }

    /** 追加数据，单引号写法的 JSON */
    protected static void data(String json) {
        // Every single quote becomes a double quote, so test JSON values cannot contain an
        // apostrophe.
        Json.load(new StringReader(json.replace('\'', '"')));
    }

    protected static DynamicObject load(String entity, long id) {
        return Store.load(entity, id);
    }

    protected static DynamicObject contract() {
        return load("fl_leasecontractbill", 101);
    }

    protected static void save(DynamicObject bill) {
        Store.save(bill);
    }

    protected static List<DynamicObject> all(String entity) {
        // Passes no filter, used to read every bill of the entity.
        return Store.query(entity, new QFilter[0]);
    }

    protected static List<DynamicObject> query(String entity, QFilter filter) {
        return Store.query(entity, filter.toArray());
    }

    protected static OperationResult run(String opKey, String entity, Object... billsOrIds) {
        // Creates a new default option per call; the overload below accepts one with variables
        // already set.
        return run(OperateOption.create(), opKey, entity, billsOrIds);
    }

    protected static OperationResult run(OperateOption option, String opKey, String entity, Object... billsOrIds) {
        return TmcOperateServiceHelper.execOperate(opKey, entity, billsOrIds, option);
    }

    protected static List<String> messages(OperationResult result) {
        // Returns a list rather than a joined string, so tests can compare the exact sequence of
        // messages.
        return result.getValidateResult().getValidateErrors().stream()
                .flatMap(e -> e.getAllErrorInfo().stream()).map(e -> e.getMessage()).collect(Collectors.toList());
    }

    /** 修改合同101的租金计划执行状态 */
    protected static DynamicObject executePlans(String... statuses) {
        DynamicObject contract = contract();
        // Statuses apply to plan rows in order from the first; rows past the given statuses keep
        // their own.
        for (int i = 0; i < statuses.length; i++) {
            contract.getDynamicObjectCollection("entry_rentplan").get(i).set("executestatus", statuses[i]);
        }
        save(contract);
        return contract;
    }

    protected static Date date(String text) {
        try {
            // A fresh formatter parses each call; text that cannot be parsed is rethrown
            // unchecked.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    protected static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 1525 equals 1525.00; the actual value goes through toString,
        // which also accepts a Double such as 1525.0.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())), "expected " + expected + " but was " + actual);
    }
}
