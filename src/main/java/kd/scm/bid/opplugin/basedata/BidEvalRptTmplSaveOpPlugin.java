/*
 * Save operation plugin for evaluation report templates: it loads the entry-map fields and
 * registers the validator that checks them.
 */
package kd.scm.bid.opplugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 评标单模板保存插件
 */
public class BidEvalRptTmplSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // SaveValidator reads these fields.
        e.getFieldKeys().add("entrymap");
        e.getFieldKeys().add("entrykey");
        // fieldmapentry is the sub-entry inside each entrymap row; loading it exposes the field
        // mappings of each entry.
        e.getFieldKeys().add("fieldmapentry");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SaveValidator());
    }
}
