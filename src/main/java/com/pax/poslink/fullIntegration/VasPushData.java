/*
 * Sends a VASPUSHDATA manage request that carries a VAS mode and, optionally, Google Smart Tap
 * push data, and returns only the terminal's result code and text. vasPushData runs synchronously:
 * it creates a new PosLink, applies the setting, packs the request, calls init, runs ProcessTrans
 * and unpacks the reply. Callers fill in the public GoogleSmartTapPushService model, with its
 * lists of NewService, ServiceUpdate and ServiceUsage entries. pack then copies that model field
 * by field into new ManageRequest nested objects of the same shape, so the request does not share
 * the model's objects or lists.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;

import java.util.ArrayList;
import java.util.List;

public class VasPushData extends FullIntegrationBase {

    public static VasPushDataResponse vasPushData(Context context, VasPushDataRequest request, CommSetting setting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(setting);
        posLink.ManageRequest = request.pack();
        // Called after packing and before ProcessTrans, in the same order as the other synchronous
        // commands in this package.
        init(setting);
        ProcessTransResult result = posLink.ProcessTrans();
        VasPushDataResponse response = new VasPushDataResponse();
        response.setProcessTransResult(result);
        response.unpack(posLink.ManageResponse);
        return response;
    }

    public static class VasPushDataRequest extends BaseRequest<ManageRequest> {

        private GoogleSmartTapPushService googleSmartTapPushService;
        /**
         * Defaults to "", and vasMode is packed even when no Smart Tap data is given.
         */
        private String vasMode = "";


        public GoogleSmartTapPushService getGoogleSmartTapPushService() {
            return googleSmartTapPushService;
        }

        public String getVasMode() {
            return vasMode;
        }

        public void setGoogleSmartTapPushService(GoogleSmartTapPushService googleSmartTapPushService) {
            this.googleSmartTapPushService = googleSmartTapPushService;
        }

        public void setVasMode(String vasMode) {
            this.vasMode = vasMode;
        }

        @Override
        protected ManageRequest pack() {
            ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("VASPUSHDATA");
            request.VASMode = vasMode;
            // When no service is set, GoogleSmartTapPushServiceData is never assigned, and the
            // request carries only the transaction type and VASMode.
            if (this.googleSmartTapPushService != null) {
                ManageRequest.GoogleSmartTapPushService googleSmartTapPushServiceMq = new ManageRequest.GoogleSmartTapPushService();
                googleSmartTapPushServiceMq.GoogleSmartTapCap = googleSmartTapPushService.getGoogleSmartTapCap();
                googleSmartTapPushServiceMq.CollectID = googleSmartTapPushService.getCollectId();
                googleSmartTapPushServiceMq.EndTap = googleSmartTapPushService.getEndTap();
                googleSmartTapPushServiceMq.Security = googleSmartTapPushService.getSecurity();
                // Each list is rebuilt in its original order, so an empty list becomes an empty
                // list. The for-each loops need non-null lists, and a list replaced with null
                // through a setter makes pack throw NullPointerException. For example, two
                // NewService entries with types "A" and "B" become two ManageRequest NewService
                // objects, "A" first and then "B", each with its own copy of Uri, Title and Type.
                List<ManageRequest.GoogleSmartTapPushService.NewService> newServices = new ArrayList<>();
                for (GoogleSmartTapPushService.NewService newService : googleSmartTapPushService.getNewServices()) {
                    ManageRequest.GoogleSmartTapPushService.NewService service = new ManageRequest.GoogleSmartTapPushService.NewService();
                    service.Uri = newService.getUri();
                    service.Title = newService.getTitle();
                    service.Type = newService.getType();
                    newServices.add(service);
                }
                googleSmartTapPushServiceMq.NewServices = newServices;
                // Maps UpdateId, UpdateOperation and UpdatePayload onto UpdateID, UpdateOperation
                // and UpdatePayload, one converted entry per model entry.
                List<ManageRequest.GoogleSmartTapPushService.ServiceUpdate> serviceUpdates = new ArrayList<>();
                for (GoogleSmartTapPushService.ServiceUpdate update : googleSmartTapPushService.getServiceUpdates()) {
                    ManageRequest.GoogleSmartTapPushService.ServiceUpdate serviceUpdate = new ManageRequest.GoogleSmartTapPushService.ServiceUpdate();
                    serviceUpdate.UpdateID = update.getUpdateId();
                    serviceUpdate.UpdateOperation = update.getUpdateOperation();
                    serviceUpdate.UpdatePayload = update.getUpdatePayload();
                    serviceUpdates.add(serviceUpdate);
                }
                googleSmartTapPushServiceMq.ServiceUpdates = serviceUpdates;
                // In this loop serviceUsage is the model entry and serviceUsage1 is the converted
                // copy. UsageId maps to UsageID, and Describe, State and Title keep their names.
                List<ManageRequest.GoogleSmartTapPushService.ServiceUsage> serviceUsages = new ArrayList<>();
                for (GoogleSmartTapPushService.ServiceUsage serviceUsage : googleSmartTapPushService.getServiceUsages()) {
                    ManageRequest.GoogleSmartTapPushService.ServiceUsage serviceUsage1 = new ManageRequest.GoogleSmartTapPushService.ServiceUsage();
                    serviceUsage1.Describe = serviceUsage.getDescribe();
                    serviceUsage1.State = serviceUsage.getState();
                    serviceUsage1.Title = serviceUsage.getTitle();
                    serviceUsage1.UsageID = serviceUsage.getUsageId();
                    serviceUsages.add(serviceUsage1);
                }
                googleSmartTapPushServiceMq.ServiceUsages = serviceUsages;
                // Assigned only after all three lists are built, so an exception in any loop
                // leaves the request without Smart Tap data.
                request.GoogleSmartTapPushServiceData = googleSmartTapPushServiceMq;
            }


            return request;
        }

    }

    public static class VasPushDataResponse extends BaseResponse<ManageResponse> {

        @Override
        protected void unpack(ManageResponse unpack) {
            // A null reply leaves the result code and text unchanged.
            if (unpack == null) return;
            this.resultCode = unpack.ResultCode;
            this.resultTxt = unpack.ResultTxt;

        }
    }

    /**
     * The three lists start as empty ArrayLists. Their getters return the stored list itself, so
     * callers can add entries directly, and setters replace the stored list without copying it.
     */
    public static class GoogleSmartTapPushService {

        private String security = "";
        private String googleSmartTapCap = "";
        private String collectId = "";
        /**
         * Held in a different order from the packing code, which fills new services first, then
         * updates, then usages. Field order here does not affect the request.
         */
        private List<ServiceUsage> serviceUsages = new ArrayList<>();
        private List<ServiceUpdate> serviceUpdates = new ArrayList<>();
        private List<NewService> newServices = new ArrayList<>();
        private String endTap = "";

        public String getCollectId() {
            return collectId;
        }

        public String getEndTap() {
            return endTap;
        }

        public String getGoogleSmartTapCap() {
            return googleSmartTapCap;
        }

        public List<NewService> getNewServices() {
            return newServices;
        }

        public String getSecurity() {
            return security;
        }

        public List<ServiceUpdate> getServiceUpdates() {
            return serviceUpdates;
        }

        public List<ServiceUsage> getServiceUsages() {
            return serviceUsages;
        }

        public void setCollectId(String collectId) {
            this.collectId = collectId;
        }

        public void setEndTap(String endTap) {
            this.endTap = endTap;
        }

        public void setGoogleSmartTapCap(String googleSmartTapCap) {
            this.googleSmartTapCap = googleSmartTapCap;
        }

        public void setNewServices(List<NewService> newServices) {
            this.newServices = newServices;
        }

        public void setSecurity(String security) {
            this.security = security;
        }

        public void setServiceUpdates(List<ServiceUpdate> serviceUpdates) {
            this.serviceUpdates = serviceUpdates;
        }

        public void setServiceUsages(List<ServiceUsage> serviceUsages) {
            this.serviceUsages = serviceUsages;
        }

        /**
         * All four strings default to "", so any field left unset is sent as "" rather than null.
         */
        public static class ServiceUsage {
            private String usageId = "";
            private String state = "";
            private String title = "";
            private String describe = "";

            public String getDescribe() {
                return describe;
            }

            public String getState() {
                return state;
            }

            public String getTitle() {
                return title;
            }

            public String getUsageId() {
                return usageId;
            }

            public void setDescribe(String describe) {
                this.describe = describe;
            }

            public void setState(String state) {
                this.state = state;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public void setUsageId(String usageId) {
                this.usageId = usageId;
            }
        }

        /**
         * All three strings default to "", and each entry is converted into one ManageRequest
         * ServiceUpdate during pack.
         */
        public static class ServiceUpdate {

            private String updateId = "";
            private String updateOperation = "";
            private String updatePayload = "";

            public String getUpdateId() {
                return updateId;
            }

            public String getUpdateOperation() {
                return updateOperation;
            }

            public String getUpdatePayload() {
                return updatePayload;
            }

            public void setUpdateId(String updateId) {
                this.updateId = updateId;
            }

            public void setUpdateOperation(String updateOperation) {
                this.updateOperation = updateOperation;
            }

            public void setUpdatePayload(String updatePayload) {
                this.updatePayload = updatePayload;
            }
        }

        /**
         * All three strings default to "". pack reads Uri, Title and Type from each entry in list
         * order.
         */
        public static class NewService {
            private String type = "";
            private String title = "";
            private String uri = "";

            public String getTitle() {
                return title;
            }

            public String getType() {
                return type;
            }

            public String getUri() {
                return uri;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public void setType(String type) {
                this.type = type;
            }

            public void setUri(String uri) {
                this.uri = uri;
            }
        }
    }
}
