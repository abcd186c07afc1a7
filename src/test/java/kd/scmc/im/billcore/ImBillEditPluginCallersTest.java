package kd.scmc.im.billcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.stub.Console;
import kd.bos.stub.View;
import kd.scmc.im.formplugin.ImBillEditPlugin;

/**
 * Confirmation answers no console path reaches: the refusal of a date the near-expiry confirmation cannot read
 * (the form itself writes only readable dates) and the repeated unaudit after a wipe-quantity warning (raised by
 * no form in the build): BC-9, BC-14.
 */
class ImBillEditPluginCallersTest {

    private View view;
    private ImBillEditPlugin plugin;

    @BeforeEach
    void open() {
        new Console(Paths.get("src/test/resources/jobs/billcore"), new PrintStream(new ByteArrayOutputStream()))
                .run(Collections.singletonList("load ../data/billcore-edit.json"));
        view = View.open("im_otherinbill", 203L);
        plugin = new ImBillEditPlugin();
        plugin.setView(view);
    }

    @Test
    void unreadableLifeDateIsRefused() {
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, "MaterialLifeDate", MessageBoxResult.Yes);
        e.setCustomVaule("[{\"index\":0,\"newExpiryDate\":\"31.01.2026\",\"newProduceDate\":\"2026-01-01\"}]");
        KDBizException error = assertThrows(KDBizException.class, () -> plugin.confirmCallBack(e));
        assertEquals("日期转换错误，请联系管理员。", error.getMessage());
    }

    @Test
    void unauditIsRepeatedAfterTheWarning() {
        view.takeOutput();
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "checkWipeQty", MessageBoxResult.Yes));
        assertTrue(view.takeOutput().contains("op unaudit options: {afterconfirm=true}"));
    }
}
