package kd.scmc.im.business.service;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;

/**
 * The scheme rules of a bill form's owners and keepers.
 */
public interface InvSchemeService {

    void setView(IFormView view);

    IFormView getView();

    void setOwnerF7Select(BeforeF7SelectEvent e, int row);

    void setKeeperF7Select(BeforeF7SelectEvent e, int row);

    void setOutOwnerF7Select(BeforeF7SelectEvent e, int row);

    void setOutKeeperF7Select(BeforeF7SelectEvent e, int row);

    /** The default owner id of the row for that owner type; null when there is none. */
    Object getDefalutOwner(String ownerType, int row);

    /** The default out-owner id of the row for that owner type; null when there is none. */
    Object getDefalutOutOwner(String ownerType, int row);
}
