/*
 * Downloads questionnaire answers for one question group and a list of group ids. The parameters
 * are built when the request is made, from the current fields. The task disables itself while
 * there are no ids to ask about.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBQuestionnaireAnswer;
import com.velmeren.DB.Models.DBQuestionnaireQuestion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerAnswersDownloadTask extends EntitiesSearchTask {
	private static final String mResourceUrl = "customers/customerAnswers/specific";
	private final DBQuestionnaireQuestion.Group mGroup;
	private List<String> mGroupIds;

	public void setGroupIds(List<String> groupIds) {
		mGroupIds = groupIds;
	}

	public CustomerAnswersDownloadTask(DBQuestionnaireQuestion.Group group, List<String> groupIds) {
		// Parameters are null here, and getParams supplies them when the request is made, so
		// setGroupIds after construction still changes what is sent.
		super(1, mResourceUrl, null, DBQuestionnaireAnswer.class);
		mGroup = group;

		setGroupIds(groupIds);
	}

	@Override
	public boolean isEnabled() {
		// A null or empty id list disables the task, even when the base would allow it.
		return super.isEnabled() && !(mGroupIds == null ||  mGroupIds.isEmpty());
	}

	@Override
	public Map<String, Object> getParams() {
		return prepareParams(mGroup, mGroupIds);
	}

	private Map<String, Object> prepareParams(DBQuestionnaireQuestion.Group group, List<String> groupIds) {
		Map<String, Object> params = new HashMap<>();
		// The group must not be null.
		params.put("group", group.id);
		params.put("groupIds", groupIds);

		return params;
	}
}
