package com.elvotra.siju;

import com.c.a.a_2;

/**
 * Parte guardada de un Email; root guarda el id del Email al que pertenece
 */

@com.c.a.e_2(a = "EmailPart")
public class EmailPart extends com.c.e_2 {
        /**
         * Part saved for a message. root links it to its EmailMessage id.
         */
        @a_2(a="type")
        private int type;

        @a_2(a ="mimeType")
        private String mimeType;
        @a_2(a ="displayName")
        private String displayName;
        @a_2(a ="dataLocation")
        private String dataLocation;
        /**
         * URI string. EmailMessage parses it with Uri.parse and matches on it to avoid saving the
         * same attachment twice.
         */
        @a_2(a ="data")
        private String data;
        @a_2(a ="content_id")
        private String content_id;

        /**
         * A boxed value, so it may be null when a caller passes null.
         */
        @a_2(a = "size")
        private Long size;

        /**
         * Id of the owning EmailMessage. EmailMessage finds its parts with the query "root=?" on
         * this column.
         */
        @a_2(a = "root")
        private Long root;


        /**
         * The constructor below does not set this field, so new parts read false until
         * setAvailable is called.
         */
        @a_2(a="available")
        protected boolean available;



    public EmailPart(){}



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
