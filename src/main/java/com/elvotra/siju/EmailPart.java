/*
 * Sugar ORM record for one stored piece of a message. EmailMessage reads these rows with "root=?"
 * queries to list attachments, and setAttachments creates them, looking rows up by the data column
 * to skip duplicates. Only the data, mimeType, size and available fields feed the view info built
 * from a row.
 */
package com.elvotra.siju;

import com.orm.dsl.Column;

/**
 * Parte guardada de un Email; root guarda el id del Email al que pertenece
 */

@com.orm.dsl.Table(name = "EmailPart")
public class EmailPart extends com.orm.SugarRecord {
        @Column(name = "type")
        private int type;

        @Column(name = "mimeType")
        private String mimeType;
        @Column(name = "displayName")
        private String displayName;
        @Column(name = "dataLocation")
        private String dataLocation;
        /**
         * Uri text; EmailMessage matches it exactly to detect duplicates and passes it to
         * Uri.parse when building view info.
         */
        @Column(name = "data")
        private String data;
        @Column(name = "content_id")
        private String content_id;

        /**
         * Boxed Long passed straight into AttachmentViewInfo; a value read from a row can be null.
         */
        @Column(name = "size")
        private Long size;

        @Column(name = "root")
        private Long root;


        /**
         * False unless setAvailable sets it, because the full constructor leaves it at its
         * default.
         */
        @Column(name = "available")
        protected boolean available;



    /**
     * Sugar ORM needs this no-argument constructor to load rows.
     */
    public EmailPart(){}



        /**
         * Sets every column except available, which keeps its default of false.
         */
        public EmailPart(  int type,
                           String mimeType,
                           String displayName,
                           String dataLocation,
                           String data,
                           String content_id,
                           Long size,
                           Long root

)
    {

        this.type=type;
        this.mimeType=mimeType;
        this.displayName=displayName;
        this.dataLocation=dataLocation;
        this.data=data;
        this.content_id=content_id;
        this.root=root;
        this.size=size;
    }

        public String getContent_id(){
        return  content_id;
    }
    public String getData(){
        return  data;
    }
    public String getDataLocation(){
        return  dataLocation;
    }
    public String getDisplayName(){
        return  displayName;
    }
    public String getMimeType(){
        return  mimeType;
    }
    public Long getRoot(){
        return  root;
    }
    public Long getSize(){
        return  size;
    }
    public int getType(){
        return type;
    }
    public boolean isAvailable(){
        return available;
    }
    public void setAvailable(boolean available){
        this.available =available;
    }
        public void setContent_id(String content_id){this.content_id =content_id;}
        public void setData(String data){ this.data=data;}
        public void setDataLocation(String dataLocation){this.dataLocation=dataLocation;}
        public void setDisplayName(String displayName){this.displayName=displayName;}
        public void setMimeType(String mimeType){this.mimeType=mimeType;}
        public void setRoot(Long root){this.root=root;}
        public void setSize(Long size){this.size=size;}
        public void setType(int type){this.type=type;}

        @Override
        public String toString() {
            // Labels follow each other with no separator, for example
            // "_id='3'type='0'mimeType='…'", and root has no closing quote.
            return "EmailPart{" +
                    "_id='" + getId() + '\'' +
                    "type='" + type + '\'' +
                    "mimeType='" + mimeType + '\'' +
                    "displayName='" + displayName + '\'' +
                    "dataLocation='" + dataLocation + '\'' +
                    "data='" + data + '\'' +
                    "content_id='" + content_id + '\'' +
                    "size='" + size + '\'' +
                    "available='" + isAvailable() + '\'' +
                    "root='" + root+
                    '}';
        }
    }
