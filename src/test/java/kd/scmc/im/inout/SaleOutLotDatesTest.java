package kd.scmc.im.inout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.stub.Console;
import kd.bos.stub.View;

/**
 * IO-102: a new sales-out bill drawn by BOTP (rows linked, not read from the store) takes the lot's dates on rows that
 * have neither date. No console path opens a drawn bill unsaved (the push runner saves its target, a copy drops links).
 */
class SaleOutLotDatesTest {

    @Test
    void drawnRowsTakeTheLotDates() {
        new Console(Paths.get("src/test/resources/jobs/inout"), new PrintStream(new ByteArrayOutputStream()))
                .run(Arrays.asList("load ../data/billcore-edit.json", "load ../data/inout-out.json", "org O8"));
        View view = View.open("im_saloutbill", null);
        IDataModel model = view.getModel();
        model.setValue("org", 8003L);
        model.beginInit();
        for (int row = 0; row < 2; row++) {
            model.createNewEntryRow("billentry");
            model.setValue("material", 43L, row);
            model.setValue("lotnumber", "L1", row);
            DynamicObject link = model.getEntryEntity("billentry").get(row).getDynamicObjectCollection("billentry_lk").addNew();
            link.set("billentry_lk_sbillid", 9L);
        }
        Date kept = new Date(0L);
        model.setValue("producedate", kept, 1);
        model.endInit();
        assertNull(model.getValue("producedate", 0));
        view.fireEvent(p -> p.afterBindData(new EventObject(view)));
        assertEquals("2099-01-01", new SimpleDateFormat("yyyy-MM-dd").format((Date) model.getValue("producedate", 0)));
        assertEquals("2099-01-11", new SimpleDateFormat("yyyy-MM-dd").format((Date) model.getValue("expirydate", 0)));
        assertEquals(kept, model.getValue("producedate", 1));
        assertNull(model.getValue("expirydate", 1));
    }
}
